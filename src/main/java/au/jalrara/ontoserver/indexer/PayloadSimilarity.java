/*
 * A Lucene similarity that ignores every statistic: each field's norm is 1, and each term match
 * scores 1 whatever its frequency, boost or collection statistics.
 */
package au.jalrara.ontoserver.indexer;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.similarities.Similarity;

public class PayloadSimilarity extends Similarity {

    @Override
    public long computeNorm(FieldInvertState state) {
        return 1l;
    }

    @Override
    public SimScorer scorer(float boost, CollectionStatistics collectionStats, TermStatistics... termStats) {
        return new SimScorer() {

            @Override
            public float score(float freq, long norm) {
                return 1f;
            }

        };
    }

}
