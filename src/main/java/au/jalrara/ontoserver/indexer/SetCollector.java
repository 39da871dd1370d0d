package au.jalrara.ontoserver.indexer;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
  * The set collector fills an integer set with all the documents which
  * match the search query, up to an optional maximum (negative means no limit).
  */

public class SetCollector extends SimpleCollector {
  
  private final Set<Integer> set;
  private int threshold;
  
  public SetCollector(Set<Integer> set) {
    this(set,-1);
  }

  public SetCollector(Set<Integer> set, int maximum) {
    this.set = set;
    this.threshold = maximum;
  }

  private int base = 0;

  @Override
  public void setScorer(Scorable scorer) {
    // Scores are not needed.
  }

  @Override
  public void collect(int doc) {
    // A negative threshold never reaches zero by decrementing within int range in practice, so -1
    // means unlimited; a threshold of 0 collects nothing.
    if (threshold!=0) {
      // A doc already in the set still uses up one unit of the threshold.
      set.add(doc+base);
      threshold--;
    }
  }
  
  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    base = context.docBase;
  }

  @Override
  public ScoreMode scoreMode() {
    return ScoreMode.COMPLETE_NO_SCORES;
  }
  
}
