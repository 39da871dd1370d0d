/*
 * Checks that property names survive encoding into Lucene field names and back, including
 * underscores, slashes, spaces and non-ASCII letters. It also checks that decoding under the wrong
 * prefix fails.
 */
package au.jalrara.ontoserver.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.jalrara.ontoserver.exceptions.OntoserverException;

import org.junit.jupiter.api.Test;

class MetaDataIndexFieldsTest {

  @Test
  void fieldNamesRoundTrip() {
    // In this example the underscore is doubled and the space becomes a plus.
    assertEquals("prop_a__b+c", MetaDataIndexFields.encodeFieldName("prop_", "a_b c"));
    for (String name : new String[] {"a_b c", "_/x", "a__/b", "code system", "Größe"}) {
      String field = MetaDataIndexFields.encodeFieldName("prop_", name);
      assertEquals(name, MetaDataIndexFields.decodeFieldName("prop_", field));
    }
    assertThrows(OntoserverException.class, () -> MetaDataIndexFields.decodeFieldName("filter_", "prop_a"));
  }
}
