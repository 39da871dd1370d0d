/*
 * Checks spelling suggestions over the vocabulary of a freshly indexed sample code system, and
 * their use inside concept prefix queries. A suggester built from a reader in its constructor, and
 * one filled later through index(reader), must give the same suggestion. The second test checks
 * two counts: a required match of two words, where one word is unknown, counts nothing, and a
 * designation prefix query for heart counts a single concept.
 */
package au.jalrara.ontoserver.indexer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import au.jalrara.ontoserver.TestIndex;
import au.jalrara.ontoserver.query.lucene.DesignationPrefixQuery;

import java.nio.file.Path;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomapSpellSuggesterTest {

  @TempDir
  Path folder;

  @Test
  void suggestsVocabularyWordAndFindsMisspeltConcept() throws Exception {
    Path path = TestIndex.api(folder).indexFhirCodeSystem(TestIndex.bodySites());
    try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(path))) {
      AutomapSpellSuggester checker = new AutomapSpellSuggester(reader);
      // A misspelt word with two letters swapped gets liver, and a word already in the vocabulary
      // returns itself.
      assertArrayEquals(new String[] {"liver"}, checker.suggestSimilar("lievr", 2, 0.001f));
      assertArrayEquals(new String[] {"heart"}, checker.suggestSimilar("heart", 1, 0.001f));

      IndexSearcher searcher = new IndexSearcher(reader);
      searcher.setSimilarity(new PayloadSimilarity());
      ConceptPrefixQuery.Builder builder = new ConceptPrefixQuery.Builder().addTerms("lievr");
      // Given the suggester, the query with the misspelt term still finds exactly one concept, D.
      ScoreDoc[] hits = searcher.search(builder.build(searcher, 1, checker), 10).scoreDocs;
      assertEquals(1, hits.length);
      assertEquals("D", searcher.doc(hits[0].doc).get("shortId"));

      AutomapSpellSuggester indexedLater = new AutomapSpellSuggester();
      indexedLater.index(reader);
      assertArrayEquals(new String[] {"liver"}, indexedLater.suggestSimilar("lievr", 2, 0.001f));
    }
  }

  @Test
  void prefixQueryKeepsMinimumShouldMatchAndCountsWithoutScores() throws Exception {
    Path path = TestIndex.api(folder).indexFhirCodeSystem(TestIndex.bodySites());
    try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(path))) {
      IndexSearcher searcher = new IndexSearcher(reader);
      searcher.setSimilarity(new PayloadSimilarity());
      ConceptPrefixQuery.Builder builder = new ConceptPrefixQuery.Builder().addTerms("heart zzz");
      // With a minimum should match of 2, heart alone is not enough, because zzz matches nothing.
      assertEquals(0, searcher.count(builder.build(searcher, BooleanClause.Occur.SHOULD, 2)));

      DesignationPrefixQuery.Builder designations = new DesignationPrefixQuery.Builder(null);
      designations.addTerms("heart");
      assertEquals(1, searcher.count(designations.build(BooleanClause.Occur.MUST)));
    }
  }
}
