/*
 * Expands each token from the wrapped stream into itself plus every variant with one or more of
 * its apostrophes removed, treating the straight, right single quotation and fullwidth forms as
 * apostrophes. On a new token, incrementToken passes the original through unchanged and records
 * its characters, its attribute state and an iterator over all subsets of apostrophe positions.
 * Later calls replay that state once per non-empty subset and write the shortened term at position
 * increment 0, so every variant shares the original's position.
 */
package au.jalrara.ontoserver.indexer.lucene.analysers;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

public final class ApostropheTokenFilter extends TokenFilter {
  private int savePosIncr = 0;
  private char[] curTermBuffer = null;
  private int curTermLength;
  private AttributeSource.State state;
  private Iterator<Set<Integer>> ps;
  
  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
  
  public ApostropheTokenFilter(final TokenStream input) {
    super(input);
  }
  
  public boolean incrementToken() throws IOException {
    while(true) {
      if (curTermBuffer == null) {
        if (!input.incrementToken()) return false;
        // The buffer is cloned because each variant is written into termAtt's own buffer, which
        // would otherwise overwrite the source characters.
        curTermBuffer = termAtt.buffer().clone();
        curTermLength = termAtt.length();
        state = captureState();
        savePosIncr += posIncrAtt.getPositionIncrement();
        posIncrAtt.setPositionIncrement(savePosIncr);
        savePosIncr = 0;
        
        Set<Integer> offsets = new HashSet<Integer>();
        
        // The last character is excluded, so a trailing apostrophe is never removed; for
        // "o'neil's" the positions found are 1 and 6.
        for (int i = 0; i < curTermLength-1; i++) {
          char curChar = curTermBuffer[i];
          if (curChar == '\'' || curChar == '\u2019' || curChar == '\uFF07'
            ) {
            offsets.add(i);
          }
        }
        
        ps = Sets.powerSet(offsets).iterator();
        return true;
      } else {
        while (ps.hasNext()) {
          List<Integer> indicies = new ArrayList<Integer>(ps.next());
          if(indicies.isEmpty()) {
            continue;
          }
          indicies.sort(Comparator.naturalOrder());
          restoreState(state);
          posIncrAtt.setPositionIncrement(0);
          
          int start = 0;
          int tgt = 0;
          for (int end : indicies) {
            int len = end - start;
            System.arraycopy(curTermBuffer, start, termAtt.buffer(), tgt, len);
            tgt += len;
            
            start += len + 1;
          }
          System.arraycopy(curTermBuffer, start, termAtt.buffer(), tgt, curTermLength-start);
          termAtt.setLength(curTermLength - indicies.size());
          return true;
        }
        curTermBuffer = null;
      }
    }
  }
  
  @Override
  public void reset() throws IOException {
    super.reset();
    curTermBuffer = null;
    ps = null;
    savePosIncr = 0;
  }
}
