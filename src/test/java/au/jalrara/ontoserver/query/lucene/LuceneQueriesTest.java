/*
 * Tests LuceneQueries expansion directly on an IndexSearcher over the indexed sample, without
 * InternalApi, and also tests ExpansionProfile's version pinning and supplement lookup. Before
 * each test the sample is indexed into a temporary folder and a reader is opened, which close
 * releases after the test. The shared queries object is given a Gson and a result cap of 100 at
 * the same time. expand runs a VSQuery matching every concept of the system, then TO_VALUESET
 * turns the page into a ValueSet under the given profile. The set of used code system versions
 * decides which supplement parameters appear.
 */
package au.jalrara.ontoserver.query.lucene;

import static au.jalrara.ontoserver.TestIndex.SYSTEM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.jalrara.ontoserver.ExpansionProfile;
import au.jalrara.ontoserver.TestIndex;
import au.jalrara.ontoserver.exceptions.UnprocessableEntityException;
import au.jalrara.ontoserver.indexer.IndexSearcher;
import au.jalrara.ontoserver.model.CodeSystemReference;
import au.jalrara.ontoserver.model.QueryParams;
import au.jalrara.ontoserver.util.fhir.CanonicalUri;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.model.ValueSet.ValueSetExpansionContainsComponent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuceneQueriesTest {

  /**
   * BODY names version 1 of the sample, the version that the index holds.
   */
  static final CodeSystemReference BODY = new CodeSystemReference("1", SYSTEM, "1");

  @TempDir
  Path folder;

  IndexSearcher searcher;

  final LuceneQueries queries = new LuceneQueries();

  @BeforeEach
  void index() throws Exception {
    Path path = TestIndex.api(folder).indexFhirCodeSystem(TestIndex.bodySites());
    searcher = new IndexSearcher(BODY, DirectoryReader.open(FSDirectory.open(path)));
    queries.setGson(new Gson());
    queries.setMaxResults(100);
  }

  @AfterEach
  void close() throws Exception {
    searcher.getIndexReader().close();
  }

  ValueSet expand(ExpansionProfile ep, QueryParams params, Set<CodeSystemReference> used) {
    // A term query on csId for the system url selects every concept of the sample.
    VSQuery query = new VSQuery(BODY, new TermQuery(new Term("csId", SYSTEM)));
    return LuceneQueries.TO_VALUESET.process(new ValueSet(), queries.findConceptsByQuery(searcher, query, params, ep), used, ep);
  }

  static ValueSetExpansionContainsComponent concept(ValueSet vs, String code) {
    return vs.getExpansion().getContains().stream().filter(c -> code.equals(c.getCode())).findFirst().get();
  }

  static List<String> parameters(ValueSet vs) {
    return vs.getExpansion().getParameter().stream()
        .map(p -> p.getName() + "=" + p.getValue().primitiveValue()).collect(Collectors.toList());
  }

  @Test
  void choosesDisplayInRequestedLanguage() {
    // With display language de, A takes its German text as its display and carries no
    // designations; D, which has no German text, keeps Liver.
    ValueSet vs = expand(new ExpansionProfile(new CodeType("de"), "en"), new QueryParams(), Set.of(BODY));
    assertEquals("Herz", concept(vs, "A").getDisplay());
    assertFalse(concept(vs, "A").hasDesignation());
    assertEquals("Liver", concept(vs, "D").getDisplay());
    // The requested display language is echoed as an expansion parameter.
    assertTrue(parameters(vs).contains("displayLanguage=de"));

    // A default profile keeps A's display, Heart.
    assertEquals("Heart", concept(expand(new ExpansionProfile(), new QueryParams(), Set.of(BODY)), "A").getDisplay());
  }

  @Test
  void pagesAndAddsDesignationsAndProperties() {
    ExpansionProfile ep = new ExpansionProfile(null, new IntegerType(1), new IntegerType(2), null, null, null,
        new BooleanType(true), null, List.of(new StringType("region")), null, "en");
    // The profile's integers reappear as the offset and count parameters, while QueryParams(1, 2)
    // drives the actual page: two results from offset 1, out of a total of five.
    ValueSet vs = expand(ep, new QueryParams(1, 2), Set.of(BODY));
    assertEquals(2, vs.getExpansion().getContains().size());
    assertEquals(5, vs.getExpansion().getTotal());
    assertEquals(1, vs.getExpansion().getOffset());
    assertTrue(parameters(vs).containsAll(List.of("count=2", "offset=1")));

    ValueSet all = expand(ep, new QueryParams(), Set.of(BODY));
    ValueSetExpansionContainsComponent heart = concept(all, "A");
    assertEquals(3, heart.getDesignation().size());
    // The requested region property appears as an extension whose value_x_ sub-extension holds
    // thorax.
    assertEquals("thorax", heart.getExtensionFirstRep().getExtensionString("value_x_"));

    VSQuery query = new VSQuery(BODY, new TermQuery(new Term("csId", SYSTEM)));
    // A null searcher gives an empty page rather than an exception.
    assertTrue(queries.findConceptsByQuery(null, query, new QueryParams(), ep).getData().isEmpty());
  }

  @Test
  void refusesSecondOrVersionlessPinnedVersion() {
    ExpansionProfile ep = new ExpansionProfile();
    // Pinning the same url|version both as specified and as forced records version 1 in each map;
    // a second version for the same url, or a forced canonical with no version, is refused.
    ep.specifyVersions(List.of(new CanonicalType(SYSTEM + "|1")));
    ep.forceVersion(new CanonicalType(SYSTEM + "|1"));
    assertEquals("1", ep.getVersionMap().get(SYSTEM));
    assertEquals("1", ep.getForceMap().get(SYSTEM));
    assertThrows(UnprocessableEntityException.class, () -> ep.specifyVersion(new CanonicalType(SYSTEM + "|2")));
    assertThrows(UnprocessableEntityException.class, () -> ep.forceVersion(new CanonicalType(SYSTEM)));
  }

  @Test
  void reportsSupplementOnlyForUsedVersion() {
    ExpansionProfile ep = new ExpansionProfile();
    CanonicalUri german = new CanonicalUri("http://example.org/cs/body-de", "1");
    // One supplement is tied to version 1, and another to the url with no version.
    ep.getSupplementMap().add(new CanonicalUri(SYSTEM, "1"), german);
    CanonicalUri french = new CanonicalUri("http://example.org/cs/body-fr", "1");
    ep.getSupplementMap().add(new CanonicalUri(SYSTEM, null), french);
    CodeSystemReference supplement = new CodeSystemReference("2", german.getUri(), "1");

    // Only BODY and the German supplement are passed as used, so only that pairing yields a
    // supplement parameter, keyed as url|version#supplement.
    List<String> parameters = parameters(expand(ep, new QueryParams(), Set.of(BODY, supplement)));
    assertEquals(List.of(SYSTEM + "|1#supplement=" + german), parameters.stream()
        .filter(p -> p.contains("#supplement")).collect(Collectors.toList()));

    // A reference with a null version gets only the supplement registered without a version, not
    // the one tied to version 1.
    assertEquals(List.of(french), ep.getSupplementMap().getSupplements(new CodeSystemReference("1", SYSTEM, null)));
  }
}
