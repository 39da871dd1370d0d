/*
 * Tests InternalApi end to end against the sample body-sites code system, which each test indexes
 * afresh into its own temporary folder. The setup encodes the parsed sample back to JSON and feeds
 * it through the stream overload, while several tests re-index edited copies into the same folder
 * through the CodeSystem overload. Helpers flatten the results: codes lists expansion codes in
 * order, and values reads each named Parameters entry as its primitive value or, for entries made
 * only of parts, as those part values joined with a bar. One test opens the written Lucene index
 * directly to check its stored fields.
 */
package au.jalrara.ontoserver.api;

import static au.jalrara.ontoserver.TestIndex.SYSTEM;
import static au.jalrara.ontoserver.TestIndex.bodySites;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.jalrara.ontoserver.TestIndex;
import au.jalrara.ontoserver.exceptions.CodeSystemNotFoundException;
import au.jalrara.ontoserver.exceptions.InvalidResourceException;
import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.exceptions.ResourceNotFoundException;
import au.jalrara.ontoserver.exceptions.UnprocessableEntityException;

import ca.uhn.fhir.context.FhirContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Parameters.ParametersParameterComponent;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.model.ValueSet.FilterOperator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InternalApiTest {

  @TempDir
  Path folder;

  InternalApi api;

  Path index;

  @BeforeEach
  void index() throws Exception {
    api = TestIndex.api(folder);
    String json = FhirContext.forR4Cached().newJsonParser().encodeResourceToString(bodySites());
    // The returned path is the index folder, which the test that reads Lucene directly opens.
    index = api.indexFhirCodeSystem(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
  }

  static List<String> codes(ValueSet vs) {
    return vs.getExpansion().getContains().stream().map(c -> c.getCode()).collect(Collectors.toList());
  }

  static List<String> values(Parameters p, String name) {
    // An entry with no value, such as property, is read through its parts, so a parent property of
    // B reads "parent|B".
    return p.getParameter().stream().filter(x -> name.equals(x.getName()))
        .map(x -> x.getValue() != null ? x.getValue().primitiveValue() : partValues(x))
        .collect(Collectors.toList());
  }

  static String partValues(ParametersParameterComponent p) {
    return p.getPart().stream().map(x -> x.getValue().primitiveValue()).collect(Collectors.joining("|"));
  }

  @Test
  void indexesAndTellsWhatIsIndexed() {
    assertTrue(api.isIndexed(SYSTEM, "1"));
    // A known url with another version, or another url altogether, both count as not indexed.
    assertFalse(api.isIndexed(SYSTEM, "2"));
    assertFalse(api.isIndexed("http://example.org/cs/other", "1"));
  }

  @Test
  void refusesCodeSystemWithoutUrlOrVersion() {
    // Both url and version are required before the code system is indexed.
    assertThrows(InvalidResourceException.class, () -> api.indexFhirCodeSystem(bodySites().setUrl(null)));
    assertThrows(InvalidResourceException.class, () -> api.indexFhirCodeSystem(bodySites().setVersion(null)));
  }

  @Test
  void reindexingReplacesConcepts() throws Exception {
    // A second instance over the same folder, queried once before re-indexing so that it holds its
    // view of the five-concept index.
    InternalApi other = TestIndex.api(folder);
    assertEquals(5, codes(other.expand(SYSTEM, "1", null)).size());
    CodeSystem cs = bodySites();
    // This drops one of the five concepts; the expected list shows it is D.
    cs.getConcept().remove(1);
    api.indexFhirCodeSystem(cs);
    assertEquals(List.of("A", "B", "C", "E"), codes(api.expand(SYSTEM, "1", null)));
    // another instance keeps its open searcher until its cache is cleared
    assertEquals(5, codes(other.expand(SYSTEM, "1", null)).size());
    // Only after clearCache does the other instance see the replaced index, now with four
    // concepts.
    other.clearCache();
    assertEquals(4, codes(other.expand(SYSTEM, "1", null)).size());
  }

  @Test
  void closesAncestorsAndReducesDirectParents() throws Exception {
    // C has the ancestors A and B, but lookup reports only its direct parent, B.
    Parameters c = api.lookup(SYSTEM, "1", "C", List.of("parent"));
    assertEquals(List.of("parent|B"), values(c, "property"));
    try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(index))) {
      IndexSearcher searcher = new IndexSearcher(reader);
      // Finds C's document by its shortId term and reads the stored allParents values, which hold
      // the full closure: B and also B's parent, A.
      int doc = searcher.search(new TermQuery(new Term("shortId", "C")), 1).scoreDocs[0].doc;
      String[] ancestors = searcher.doc(doc).getValues("allParents");
      // The stored order is not asserted, so the values are sorted before they are compared.
      Arrays.sort(ancestors);
      assertArrayEquals(new String[] {"A", "B"}, ancestors);
    }
  }

  @Test
  void refusesCycleAndKeepsPreviousIndex() {
    CodeSystem cs = bodySites();
    // Making A a child of C, while C already descends from A through B, closes a cycle.
    cs.getConcept().get(0).addProperty().setCode("parent").setValue(new org.hl7.fhir.r4.model.CodeType("C"));
    assertThrows(UnprocessableEntityException.class, () -> api.indexFhirCodeSystem(cs));
    // The failed indexing leaves the earlier index of version 1 in place.
    assertTrue(api.isIndexed(SYSTEM, "1"));
  }

  @Test
  void refusesUndeclaredPropertyValue() {
    CodeSystem cs = bodySites();
    // colour is not a property declared by the code system, so a value for it makes indexing fail.
    cs.getConcept().get(1).addProperty().setCode("colour").setValue(new StringType("red"));
    assertThrows(UnprocessableEntityException.class, () -> api.indexFhirCodeSystem(cs));
  }

  @Test
  void validatesCodeAndDisplay() throws Exception {
    Parameters right = api.validateCode(SYSTEM, "1", "A", "Heart");
    assertEquals(List.of("true"), values(right, "result"));
    assertTrue(values(right, "message").isEmpty());

    // Another known text for A still validates as true, but it adds one message.
    Parameters noUse = api.validateCode(SYSTEM, "1", "A", "Cardiac organ");
    assertEquals(List.of("true"), values(noUse, "result"));
    assertEquals(1, values(noUse, "message").size());

    assertEquals(List.of("false"), values(api.validateCode(SYSTEM, "1", "A", "Liver"), "result"));

    // An unknown code gives false and one message rather than an exception; only an unknown code
    // system throws.
    Parameters unknown = api.validateCode(SYSTEM, "1", "X", null);
    assertEquals(List.of("false"), values(unknown, "result"));
    assertEquals(1, values(unknown, "message").size());

    assertThrows(CodeSystemNotFoundException.class, () -> api.validateCode("http://example.org/cs/other", "1", "A", null));
  }

  @Test
  void looksUpCode() throws Exception {
    // With no properties requested, lookup returns name, version, display, the child property and
    // three designations, but not system.
    Parameters a = api.lookup(SYSTEM, "1", "A", List.of());
    assertEquals(List.of("Body"), values(a, "name"));
    assertEquals(List.of("1"), values(a, "version"));
    assertEquals(List.of("Heart"), values(a, "display"));
    assertEquals(List.of("child|B"), values(a, "property"));
    assertEquals(3, values(a, "designation").size());
    assertTrue(values(a, "system").isEmpty());

    // Asking for * adds system and every property, including region.
    Parameters all = api.lookup(SYSTEM, "1", "A", List.of("*"));
    assertEquals(List.of(SYSTEM), values(all, "system"));
    assertTrue(values(all, "property").contains("region|thorax"));

    // Unlike validateCode, lookup throws for an unknown code.
    assertThrows(ResourceNotFoundException.class, () -> api.lookup(SYSTEM, "1", "X", List.of()));
  }

  @Test
  void expandsWithWordPrefixFilter() throws Exception {
    // With no filter, all five codes come back; they are sorted because the order is not asserted
    // here.
    assertEquals(List.of("A", "B", "C", "D", "E"), codes(api.expand(SYSTEM, "1", null)).stream().sorted().collect(Collectors.toList()));
    // Each filter word matches the start of some word: "le" and "vent" both hit B and C.
    assertEquals(List.of("B", "C"), codes(api.expand(SYSTEM, "1", "le vent")));
    assertEquals(List.of("C"), codes(api.expand(SYSTEM, "1", "ventricular wa")));
    // cardi matches A even though A's display is Heart, so the filter also searches A's other
    // texts.
    assertEquals(List.of("A"), codes(api.expand(SYSTEM, "1", "cardi")));

    CodeSystem cs = bodySites();
    // F's display repeats "left"; the filter with "left" twice and "lo" finds F alone, and adding
    // "kidney", found in no text, leaves nothing.
    cs.addConcept().setCode("F").setDisplay("Left lung, left lobe");
    api.indexFhirCodeSystem(cs);
    assertEquals(List.of("F"), codes(api.expand(SYSTEM, "1", "left left lo")));
    assertEquals(List.of(), codes(api.expand(SYSTEM, "1", "left left kidney")));
  }

  @Test
  void flagsInactiveConcept() throws Exception {
    ValueSet vs = api.expand(SYSTEM, "1", "lung");
    assertTrue(vs.getExpansion().getContainsFirstRep().getInactive());
    // An active concept has no inactive element at all, rather than one set to false.
    assertFalse(api.expand(SYSTEM, "1", "liver").getExpansion().getContainsFirstRep().hasInactive());
  }

  @Test
  void expandsWithPropertyFilter() throws Exception {
    ValueSet.ConceptSetFilterComponent filter = new ValueSet.ConceptSetFilterComponent()
        .setProperty("region").setOp(FilterOperator.EQUAL).setValue("thorax");
    // region = thorax selects A and B; adding the text filter "ventricle" keeps only B.
    assertEquals(List.of("A", "B"), codes(api.expand(SYSTEM, "1", null, filter)));
    assertEquals(List.of("B"), codes(api.expand(SYSTEM, "1", "ventricle", filter)));

    filter.setOp(FilterOperator.ISA);
    // The is-a operator is refused on this property; the assertion accepts any OntoserverException
    // subtype.
    assertThrows(OntoserverException.class, () -> api.expand(SYSTEM, "1", null, filter));
  }
}
