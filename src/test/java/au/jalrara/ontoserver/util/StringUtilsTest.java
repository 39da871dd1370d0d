/*
 * Checks URI component encoding and decoding, and the parsing and formatting of compact dates.
 */
package au.jalrara.ontoserver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.jalrara.ontoserver.exceptions.OntoserverException;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

  @Test
  void encodesAndDecodesUriComponents() {
    // Spaces become %20, while the colon and slash stay as they are; ? and = are escaped, and a
    // non-ASCII letter is encoded as its UTF-8 bytes, so é becomes two escapes.
    assertEquals("a%20b:c", StringUtils.encodeURIComponent("a b:c"));
    assertEquals("http://snomed.info/sct%3Ffhir_vs%3Disa/27624003",
        StringUtils.encodeURIComponent("http://snomed.info/sct?fhir_vs=isa/27624003"));
    assertEquals("caf%C3%A9", StringUtils.encodeURIComponent("café"));
    // Decoding leaves + as a plus, and a truncated or non-hex escape throws
    // IllegalArgumentException.
    assertEquals("a b+c?", StringUtils.decodeURIComponent("a%20b+c%3F"));
    assertThrows(IllegalArgumentException.class, () -> StringUtils.decodeURIComponent("ab%4"));
    assertThrows(IllegalArgumentException.class, () -> StringUtils.decodeURIComponent("ab%zz"));
  }

  @Test
  void parsesAndFormatsDates() {
    // A timestamp parses, but it formats back as its date only; month 13, or a year on its own, is
    // refused.
    assertEquals("20160312", StringUtils.formatDate(StringUtils.parseDate("20160312T143412Z")));
    assertEquals("20160309", StringUtils.formatDate(StringUtils.parseDate("20160309")));
    assertThrows(OntoserverException.class, () -> StringUtils.parseDate("20161309"));
    assertThrows(OntoserverException.class, () -> StringUtils.parseDate("2016"));
  }
}
