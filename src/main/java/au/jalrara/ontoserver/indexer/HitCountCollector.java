/*
 * Counts matching documents across a search without loading or scoring them.
 */
package au.jalrara.ontoserver.indexer;

import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
 * Collects hits without decoding the document.
 */
public class HitCountCollector extends SimpleCollector {

	private long totalHits;
	
	public long getTotalHits() { return totalHits; }

	public void collect(int doc) {
		totalHits++;
	}

	public ScoreMode scoreMode() {
		// Tells Lucene no scores are needed, so none are computed.
		return ScoreMode.COMPLETE_NO_SCORES;
	}

}
