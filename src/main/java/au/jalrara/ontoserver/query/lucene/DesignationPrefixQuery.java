/*
 * Builds and scores a Lucene query over the "prefixTerms" field for designation prefix search.
 * Builder analyzes input text into lowercased tokens and turns each into a payload-scored span
 * term query whose term is the token with its occurrence number appended, which matches what
 * createIndexingTokenStream writes at index time. The build methods split these clauses into a
 * required and an optional BooleanQuery and may wrap the result with a per-document field boost.
 * At search time DesignationPrefixWeight creates a DesignationPrefixScorer that walks the
 * documents of the required clauses, or of the optional ones when none are required, and scales
 * the summed score by how many tokens matched.
 */
package au.jalrara.ontoserver.query.lucene;

import au.jalrara.ontoserver.indexer.AutomapSpellSuggester;
import au.jalrara.ontoserver.indexer.PayloadAnalyzer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.payloads.PayloadHelper;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.function.FunctionScoreQuery;
import org.apache.lucene.queries.function.valuesource.DoubleFieldSource;
import org.apache.lucene.queries.payloads.MaxPayloadFunction;
import org.apache.lucene.queries.payloads.PayloadDecoder;
import org.apache.lucene.queries.payloads.PayloadFunction;
import org.apache.lucene.queries.payloads.PayloadScoreQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.BytesRef;

public class DesignationPrefixQuery extends Query {
  private static final Log log = LogFactory.getLog(DesignationPrefixQuery.class);

  /**
   * Null when the spell-checking build creates the query; the weight, scorer, equals, hashCode and
   * toString all allow for that.
   */
  private final BooleanQuery reqQuery;
  /**
   * Number of MUST clauses in reqQuery; the scorer counts all of them as matched tokens, and
   * scorer() skips a segment where this is positive but no required postings exist.
   */
  private final int reqCount;
  private final BooleanQuery optQuery;
  /**
   * Total tokens added to the builder, used as the denominator when the scorer weights the matched
   * token count.
   */
  private final int termCount;

  private DesignationPrefixQuery(int reqCount, @NotNull BooleanQuery req, @NotNull BooleanQuery opt, int count) throws IOException {
    this.reqQuery = req;
    this.reqCount = reqCount;
    this.optQuery = opt;
    this.termCount = count;
  }

  @Override
  public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
    return new DesignationPrefixWeight(searcher, scoreMode, boost);
  }

  /**
   * reqCount is left out here and in equals because Builder sets it to the number of clauses in
   * reqQuery, or to 0 with a null reqQuery, so equal required queries imply equal counts.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + optQuery.hashCode();
    if(null != reqQuery) {
      result = prime * result + reqQuery.hashCode();
    }
    result = prime * result + termCount;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DesignationPrefixQuery other = (DesignationPrefixQuery) obj;
    if (termCount != other.termCount)
      return false;
    if (!optQuery.equals(other.optQuery))
      return false;
    if (null == reqQuery) {
      return null == other.reqQuery;
    } else if (!reqQuery.equals(other.reqQuery))
      return false;
    return true;
  }

  public static class Builder {
    private static final PayloadFunction MAX_PAYLOAD = new MaxPayloadFunction();
    
    /**
     * Reads each payload as a float in PayloadHelper's 4-byte encoding, starting at the BytesRef
     * offset, so indexed payloads must be written in that encoding.
     */
    private static final PayloadDecoder PAYLOAD_DECODER = new PayloadDecoder() {
      @Override
      public float computePayloadFactor(BytesRef payload) {
        return PayloadHelper.decodeFloat(payload.bytes, payload.offset);        
      }
    };
    private static final Analyzer ANALYZER = new PayloadAnalyzer.QueryAnalyzer();
    /**
     * Tokens in insertion order with duplicates kept; the order decides which occurrence number
     * each repeat gets.
     */
    private final List<String> tokens = new ArrayList<String>();
    private final String boostField;
    private final Locale locale;
    
    public Builder(String boostField) {
      this(Locale.getDefault(), boostField);
    }
    public Builder(Locale locale, String boostField) {
      this.boostField = boostField;
      this.locale = locale;
    }

    /**
     * Takes a series of terms; tokenizes them and adds them to the builder.
     * 
     * @param terms
     * @throws IOException
     */
    public void addTerms(final String terms) throws IOException {
      // Analyzes under the same field name the clauses search; reset must come before the first
      // incrementToken, and try-with-resources closes the stream even if analysis fails.
      try (final TokenStream tokenStream = ANALYZER.tokenStream("prefixTerms", terms)) {
        CharTermAttribute attr = tokenStream.addAttribute(CharTermAttribute.class);
        tokenStream.reset();
        while (tokenStream.incrementToken()) {
          String term = attr.toString();
          addToken(term.toLowerCase(this.locale));
        }
      }
    }
    
    public void addToken(String token) {
      // Stored as given, with no analysis or lowercasing, so the caller must pass the form the
      // index holds.
      tokens.add(token);
    }
    
    /**
     * Creates the query for a token, adding spelling suggestions as alternatives
     * when the checker does not know the token.
     */
    private Query spellCheck(final AutomapSpellSuggester checker, final String tok, int count, int numSug, float accuracy) throws IOException {
      // A missing checker, a known word or a token under three characters yields just the exact
      // clause; any suggestions reuse the original token's occurrence number.
      if(null==checker || checker.exist(tok)){
        return createPrefixTokenQuery(tok+count);
      }else if(tok.length()<3){
        return createPrefixTokenQuery(tok+count);
      }else{
        List<Query> disjuncts = new ArrayList<Query>();
        String[] suggestions = checker.suggestSimilar(tok, numSug, accuracy);
        if(log.isTraceEnabled()){
          log.trace("Spell: "+tok+"\t"+checker.exist(tok)+"\t"+Arrays.asList(suggestions));
        }
        disjuncts.add(createPrefixTokenQuery(tok+count));
        for(String sp:suggestions){
          disjuncts.add(createPrefixTokenQuery(sp+count));
        }
        if(disjuncts.size()!=1){
          // A tie-breaker of 0 makes the group score as its single best-matching clause, so a
          // misspelling and its suggestions are not summed.
          return new DisjunctionMaxQuery(disjuncts, 0);
        }
        return disjuncts.get(0);
      }
    }
    
    /**
     * Same as build(occur, 0).
     */
    public Query build(BooleanClause.Occur occur) throws IOException {
      return build(occur, 0);
    }
    
    public Query build(BooleanClause.Occur occur, int minShouldMatch) throws IOException {
      // Preconditions: MUST allows no positive minShouldMatch, and SHOULD cannot require more
      // clauses than there are tokens; either violation throws InternalError before anything is
      // built.
      if(BooleanClause.Occur.MUST.equals(occur) && minShouldMatch > 0) {
        throw new InternalError("minShouldMatch not supported for Occur.MUST");
      }
      if(BooleanClause.Occur.SHOULD.equals(occur) && minShouldMatch > tokens.size()) {
        throw new InternalError("minShouldMatch greater than # of tokens ("+minShouldMatch+" > "+tokens.size()+")");
      }
      final BooleanQuery.Builder req = new BooleanQuery.Builder();
      final BooleanQuery.Builder opt = new BooleanQuery.Builder();
      int reqCount = 0;
      Map<String, Integer> map = new HashMap<String, Integer>();
      // Under MUST the first occurrence of each token is required and repeats are optional: tokens
      // "a b a" give required a0 and b0, optional a1, and reqCount 2. Under SHOULD every token is
      // optional. FILTER or MUST_NOT throws on the first token, and with no tokens nothing is
      // thrown.
      for (String tok : tokens) {
        // The same map feeds handleRunTogetherQuantityLikeTerms, so split number and unit parts
        // also advance counts, and a later token equal to one of those parts gets the next number.
        int count = getOccurrenceCount(map, tok);
        final Query tokQuery = handleRunTogetherQuantityLikeTerms(createPrefixTokenQuery(tok+count), map, tok);
        
        if(count > 0 || BooleanClause.Occur.SHOULD.equals(occur)) { //is duplicate of previous or its SHOULD
          opt.add(tokQuery, BooleanClause.Occur.SHOULD);
        } else if (BooleanClause.Occur.MUST.equals(occur)) {
          req.add(tokQuery, BooleanClause.Occur.MUST);
          reqCount++;
        } else {
          throw new InternalError("Illegal unexpected value for Occur: " + occur);
        }
      }
      // Applies only to the optional clauses; under MUST it cannot be positive, so repeated tokens
      // never become mandatory.
      opt.setMinimumNumberShouldMatch(minShouldMatch);
      // termCount is tokens.size(), so the split parts of a quantity-like token do not add to it.
      DesignationPrefixQuery payloadPrefixQuery = new DesignationPrefixQuery(reqCount, req.build(), opt.build(), tokens.size());
      if(null == boostField) {
        return payloadPrefixQuery;
      } else {
        // boostByValue multiplies each document's score by that document's double value in
        // boostField.
        return FunctionScoreQuery.boostByValue(payloadPrefixQuery, new DoubleFieldSource(boostField).asDoubleValuesSource());
      }
    }
    
    /**
     * Returns how often the token was seen before and increments its count.
     * @param map
     * @param tok
     * @return
     */
    private int getOccurrenceCount(final Map<String, Integer> map, String tok) {
      // The first call for a token returns 0 and stores 1, and the next returns 1, so "a" followed
      // by "a" becomes "a0" and "a1".
      int count = 0;
      if(map.containsKey(tok)) {
        count = map.get(tok);
      }
      map.put(tok, count+1);
      return count;
    }
    
    /**
     * A token made of a leading run of digits and dots followed by anything else, such as "37c",
     * becomes either its exact clause "37c0" or both "370" and "c0" together, when these are first
     * occurrences. All-digit tokens and tokens starting with a letter come back unchanged.
     */
    private Query handleRunTogetherQuantityLikeTerms(final Query tokQuery, Map<String, Integer> map, String tok) {
      //Expand 37C to 37 and C clauses to be OR
      int offset = 0;
      final int length = tok.length();
      for(;offset<length && (Character.isDigit(tok.charAt(offset)) || '.' == tok.charAt(offset)); offset++);
      if(offset > 0 && offset < length) {
        BooleanQuery.Builder quant = new BooleanQuery.Builder();
        
        String valLike = tok.substring(0, offset);
        int valCount = getOccurrenceCount(map, valLike);
        quant.add(createPrefixTokenQuery(valLike+valCount), BooleanClause.Occur.MUST);
        String unitLike = tok.substring(offset);
        int unitCount = getOccurrenceCount(map, unitLike);
        quant.add(createPrefixTokenQuery(unitLike+unitCount), BooleanClause.Occur.MUST);
        
        BooleanQuery.Builder disj = new BooleanQuery.Builder();
        disj.add(tokQuery, BooleanClause.Occur.SHOULD);
        disj.add(quant.build(), BooleanClause.Occur.SHOULD);        
        return disj.build();
      }
      return tokQuery;
    }
    
    /**
     * Returns a query in which all tokens are optional, with spelling suggestions,
     * requiring a minimum number of them to match.
     * 
     * @param searcher
     * @param minShouldMatch
     * @param checker
     * @return
     * @throws IOException
     */
    public Query build(IndexSearcher searcher, int minShouldMatch, AutomapSpellSuggester checker) throws IOException {
      // Up to two suggestions are requested per unknown token, with 0.001 passed as the accuracy
      // to suggestSimilar.
      final int numSug = 2;
      final float accuracy = 0.001f;
      final BooleanQuery.Builder opt = new BooleanQuery.Builder();
      int small = 0;
      Map<String, Integer> map = new HashMap<String, Integer>();
      for(String tok:tokens){
        // Same occurrence numbering as getOccurrenceCount, but quantity-like tokens are not split
        // in this path.
        int count = 0;
        if(map.containsKey(tok)) {
          count = map.get(tok);
        }
        map.put(tok, count+1);
        opt.add(spellCheck(checker, tok, count, numSug, accuracy), BooleanClause.Occur.SHOULD);
        if(tok.length()<2) {
          small++;
        }
      }
      
      int count = tokens.size();
      // The required number of matches is the largest of small+1, half the tokens rounded up, and
      // 2 (3 above five tokens), capped at the token count: 4 tokens give 2, 7 tokens with one
      // single-character token give 4, and 1 token gives 1.
      int min =  Math.min(Math.max(small+1, Math.max((int)Math.ceil(count/2d), (count>5 ? 3 : 2))), count);
      opt.setMinimumNumberShouldMatch(min);
     
      DesignationPrefixQuery payloadPrefixQuery = new DesignationPrefixQuery(0/*none required*/, null/*none*/, opt.build(), tokens.size());
      if(null == boostField) {
        return payloadPrefixQuery;
      } else {
        return FunctionScoreQuery.boostByValue(payloadPrefixQuery, new DoubleFieldSource(boostField).asDoubleValuesSource());
      }
    }

    /**
     * Each clause scores only by the largest payload among its matching spans, since passing false
     * leaves out the span query's own score.
     */
    private static Query createPrefixTokenQuery(final String term) {
      return new PayloadScoreQuery(new SpanTermQuery(new Term("prefixTerms", term)), MAX_PAYLOAD, PAYLOAD_DECODER, false);
    }
  }

  public class DesignationPrefixWeight extends Weight {
    private final Weight reqWeight;
    private final Weight optWeight;
    /**
     * Stays 1.0; the boost passed to the constructor goes only to the sub-weights.
     */
    private float boost = 1.0f;

    protected DesignationPrefixWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
      super(DesignationPrefixQuery.this);
      this.reqWeight = null == reqQuery ? null : reqQuery.createWeight(searcher, scoreMode, boost);
      this.optWeight = optQuery.createWeight(searcher, scoreMode, boost);
    }

    /**
     * Builds a fresh scorer and advances it to doc; the document counts as a match only if the
     * scorer lands exactly on it, and the sub-weights' explanations are attached either way.
     */
    @Override
    public Explanation explain(LeafReaderContext context, int doc) throws IOException {
      Collection<Explanation> details = new ArrayList<Explanation>();

      if (null != reqWeight) {
        details.add(reqWeight.explain(context, doc));
      }
      details.add(optWeight.explain(context, doc));
      Scorer scorer = scorer(context);
      if (null != scorer && scorer.iterator().advance(doc) == doc) {
        return Explanation.match(scorer.score(), "Custom Scorer", details);
      }
      return Explanation.noMatch("Custom Scorer", details);
    }

    @Override
    public Scorer scorer(LeafReaderContext context) throws IOException {
      Scorer reqScorer = null == reqWeight ? null : reqWeight.scorer(context);
      // A required token with no postings in this segment leaves no document to match.
      if (reqCount > 0 && null == reqScorer)
        return null;
      Scorer optScorer = optWeight.scorer(context);
      // Without optional postings a required scorer still yields matches; the segment is skipped
      // only when both scorers are absent.
      if(null == reqScorer && null == optScorer)
        return null;
      return new DesignationPrefixScorer(this, boost, reqScorer, optScorer);
    }

    public void extractTerms(Set<Term> terms) {
      throw new IllegalStateException("Not implemented");
    }

    @Override
    public boolean isCacheable(LeafReaderContext context) {
      return (null == reqWeight || reqWeight.isCacheable(context)) && optWeight.isCacheable(context);
    }
  }

  public class DesignationPrefixScorer extends Scorer {
    private final static boolean SCORING_DEBUG = false;
    private final float boost;
    private final Scorer reqScorer;
    private final Scorer optScorer;
    final DocIdSetIterator iterator;

    protected DesignationPrefixScorer(DesignationPrefixWeight weight, float boost, Scorer reqScorer, Scorer optScorer)
        throws IOException {
      super(weight);
      this.boost = boost;
      this.reqScorer = reqScorer;
      this.optScorer = optScorer;
      // The required iterator drives iteration when present and the optional one only catches up
      // to it, so documents that match only optional clauses are not visited then; without a
      // required iterator the optional one drives alone.
      iterator = new DocIdSetIterator() {
        private final DocIdSetIterator reqItr = null == reqScorer ? null : reqScorer.iterator();
        private final DocIdSetIterator optItr = null == optScorer ? null : optScorer.iterator();

        @Override
        public int nextDoc() throws IOException {
          if (null != reqItr) {
            // Once the required iterator is exhausted it is not advanced again, and docID() keeps
            // reporting NO_MORE_DOCS.
            if (reqItr.docID() != NO_MORE_DOCS) {
              int currDoc = reqItr.nextDoc();
              if (null != optItr && optItr.docID() < currDoc) {
                optItr.advance(currDoc);
              }
              return currDoc;
            }
          } else if (null != optItr ){
            if(optItr.docID() != NO_MORE_DOCS) {
              return optItr.nextDoc();
            }
          }
          return docID();
        }

        public int docID() {
          if (null != reqItr) {
            return reqItr.docID();
          } else if (null != optItr) {
            return optItr.docID();
          }
          return NO_MORE_DOCS;
        }

        public long cost() {
          return 1;
        }

        public int advance(int target) throws IOException {
          int doc = target;
          if (null != reqItr) {
            // docID follows the required iterator when present; the optional one catches up to
            // its document, as in nextDoc, and is never moved back.
            doc = reqItr.advance(target);
          }
          if (null != optItr && optItr.docID() < doc) {
            optItr.advance(doc);
          }
          return docID();
        }
      };
    }

    @Override
    public float score() throws IOException {
      int currDoc = iterator.docID();
      float score = 0;
      // freq counts matched tokens: all reqCount required ones, plus the optional scorer's
      // reported child count, at least 1, when it sits on the same document.
      int freq = 0;
      if(null != reqScorer) {
        score = reqScorer.score();
        freq = reqCount; 
      }
      if(null != optScorer) {
        int optDoc = optScorer.docID();
        
        // The optional scorer may sit past the current document, in which case it adds neither
        // score nor matched tokens.
        if(optDoc == currDoc) {
          score += optScorer.score();
          freq += Math.max(1, optScorer.getChildren().size());
        }
      }
      // Adding 0.1 keeps the divisor positive with zero tokens; 3 of 3 tokens matched gives 9/3.1,
      // about 2.90, while 1 of 3 gives 1/3.1, about 0.32, so documents matching more tokens rank
      // higher.
      final double weight = (freq*freq)/(0.1d+termCount);
      
      return (float)(score*weight*boost);
    }

    @Override
    public int docID() {
      return iterator.docID();
    }

    @Override
    public DocIdSetIterator iterator() {
      return iterator;
    }

    @Override
    public float getMaxScore(int upTo) throws IOException {
      return 0f;
    }

  }


  /** Prints a user-readable version of this query. */
  @Override
  public String toString(String s) {
    StringBuilder sb = new StringBuilder();
    sb.append("\n\t(req=");
    if(null == reqQuery) {
      sb.append("null");
    } else {
      sb.append(reqQuery.toString(s));
    }
    sb.append("\n\t; opt=");
    sb.append(optQuery.toString(s));
    sb.append(")\n");
    return sb.toString();
  }

  /**
   * Wraps the source so that each token gets its occurrence count within the stream appended.
   */
  public static TokenStream createIndexingTokenStream(final TokenStream source) {
    // Appends each token's earlier occurrence count, so "a b a" is indexed as "a0", "b0", "a1",
    // the same terms the Builder searches for.
    return new TokenFilter(source) {
      private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
      private final Map<String, Integer> map = new HashMap<String, Integer>();
      
      @Override
      public boolean incrementToken() throws IOException {
        if(input.incrementToken()) {
          String tok = termAtt.toString();
          int count = 0;
          if(map.containsKey(tok)) {
            count = map.get(tok);
          }
          map.put(tok, count+1);
          termAtt.append(String.valueOf(count));
          return true;
        }
        return false;
      }
      
      @Override
      public void reset() throws IOException {
        // Clearing the map restarts numbering for each new value analyzed through a reused stream.
        map.clear();
        super.reset();
      }
      
    };
  }
  
}
