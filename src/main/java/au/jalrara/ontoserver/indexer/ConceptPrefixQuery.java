/*
 * Turns a prefix search over designation documents into a search over the concepts those
 * designations belong to. The Builder collects terms and tokens in a
 * DesignationPrefixQuery.Builder and, at build time, checks the searcher's Similarity before
 * building the designation query. The private constructor joins that query from CONCEPT_REF values
 * to ID values through JoinUtil, and the joined query does all weighting and rewriting.
 */
package au.jalrara.ontoserver.indexer;

import au.jalrara.ontoserver.query.lucene.DesignationPrefixQuery;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.join.JoinUtil;
import org.apache.lucene.search.join.ScoreMode;

public class ConceptPrefixQuery extends Query {
    private final int _hashCode;
    private final Query wrapped;

    public static final class Builder {
        final DesignationPrefixQuery.Builder builder;

        public Builder() {
            this("searchBoost");
        }

        public Builder(String boostField) {
            builder = new DesignationPrefixQuery.Builder(boostField);
        }

        public Builder addTerms(String terms) throws IOException {
            builder.addTerms(terms);
            return this;
        }

        public Builder addToken(String token) {
            builder.addToken(token);
            return this;
        }

        public ConceptPrefixQuery build(org.apache.lucene.search.IndexSearcher searcher) throws IOException {
            return build(searcher, BooleanClause.Occur.MUST, 0);
        }

        public ConceptPrefixQuery build(org.apache.lucene.search.IndexSearcher searcher, BooleanClause.Occur occur, int minShouldMatch) throws IOException {

            // Any Similarity other than PayloadSimilarity fails here, before anything is built.
            if (!(searcher.getSimilarity() instanceof PayloadSimilarity))
                throw new IllegalStateException("IndexSearcher has incorrect Similarity; expected PayloadSimilarity");
            return new ConceptPrefixQuery(searcher, builder.build(occur, minShouldMatch));
        }

        public ConceptPrefixQuery build(org.apache.lucene.search.IndexSearcher searcher, int minShouldMatch, AutomapSpellSuggester checker)
                throws IOException {
            if (!(searcher.getSimilarity() instanceof PayloadSimilarity))
                throw new IllegalStateException("IndexSearcher has incorrect Similarity; expected PayloadSimilarity");
            // The searcher and checker go to the designation builder, whose own build decides how
            // they are used.
            return new ConceptPrefixQuery(searcher, builder.build(searcher, minShouldMatch, checker));
        }
    }

    private ConceptPrefixQuery(org.apache.lucene.search.IndexSearcher searcher, Query descQuery) throws IOException {
        // JoinUtil runs descQuery against searcher now, gathers the CONCEPT_REF values of its
        // matches, and yields a query for documents whose ID holds one of them; a concept reached
        // through several designations takes the highest of their scores.
        wrapped = JoinUtil.createJoinQuery(CodeSystemIndexFields.CONCEPT_REF, true,
                CodeSystemIndexFields.ID, descQuery, searcher, ScoreMode.Max);
        // The searcher's hash is mixed in, so equal joins built over two searchers compare unequal
        // unless their hashes collide.
        _hashCode = searcher.hashCode() + 31 * wrapped.hashCode();
    }

    public boolean equals(Object o) {
        if (null == o || !(o instanceof ConceptPrefixQuery)) return false;
        ConceptPrefixQuery other = (ConceptPrefixQuery) o;
        return _hashCode == other._hashCode
                && wrapped.equals(other.wrapped);
    }

    public int hashCode() {
        return _hashCode;
    }

    public String toString(String field) {
        return "ConceptPrefixQuery: " + wrapped.toString(field);
    }

    public Weight createWeight(org.apache.lucene.search.IndexSearcher searcher, org.apache.lucene.search.ScoreMode scoreMode, float boost) throws IOException {
        return wrapped.createWeight(searcher, scoreMode, boost);
    }

    public Query rewrite(IndexReader reader) throws IOException {
        // Returns the wrapped query's rewrite, so this wrapper drops out of the query once Lucene
        // rewrites it.
        return wrapped.rewrite(reader);
    }

}
