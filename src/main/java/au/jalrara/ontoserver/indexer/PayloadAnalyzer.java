/*
 * Builds Lucene analysis chains for the prefixTerms field: one for indexing, one for plain queries
 * and one for stemmed queries. All three share a base chain of a StandardTokenizer, then ASCII
 * folding and lower-casing, and they reject any other field name. At index time each designation's
 * words are reordered shortest first. Every word is then expanded into all its leading prefixes,
 * each carrying a float payload giving the fraction of the word it covers, before apostrophe
 * handling and keyword marking. The stemmed query chain adds possessive stripping, stemming that
 * keeps the unstemmed form, and a split of leading numbers from trailing units.
 */
package au.jalrara.ontoserver.indexer;

import au.jalrara.ontoserver.indexer.lucene.analysers.ApostropheTokenFilter;
import au.jalrara.ontoserver.query.lucene.DesignationPrefixQuery;

import java.io.IOException;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.en.EnglishPossessiveFilter;
import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.KeywordRepeatFilter;
import org.apache.lucene.analysis.miscellaneous.RemoveDuplicatesTokenFilter;
import org.apache.lucene.analysis.payloads.PayloadHelper;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;

/**
 * Holds the analyzers as nested classes; the helper tokenizer and filters are private and
 * reachable only through them.
 */
public final class PayloadAnalyzer {
    
    /**
     * Fixes the tokenizer-then-filters construction for every subclass; subclasses override only
     * the tokenizer or the filter chain.
     */
    private abstract static class AbstractAnalyzer extends Analyzer {
        
        @Override
        protected final TokenStreamComponents createComponents(String fieldName) {
            // Each analyzer serves exactly one field; asking for any other field fails with an
            // AssertionError rather than yielding tokens from a chain not built for it.
            if (!"prefixTerms".equals(fieldName)) {
                throw new AssertionError("Only suitable for prefixTerms not " + fieldName);
            }
            // This tokenizer is the one handed to TokenStreamComponents, so it is the stage that
            // receives the Reader; any wrapper a subclass adds in createTokenStream must pull from
            // it.
            Tokenizer source = createTokenizer();
            TokenStream result = createTokenStream(source);
            return new Analyzer.TokenStreamComponents(source, result);
        }
        
        protected Tokenizer createTokenizer() {
            return new StandardTokenizer();
        }
        
        /**
         * Folding before lower-casing makes 'Ménière' and 'meniere' give the same token; indexing
         * and query chains both start here, so their terms can match.
         */
        protected TokenStream createTokenStream(final Tokenizer source) {
            TokenStream result = new ASCIIFoldingFilter(source);
            result = new LowerCaseFilter(result);
            return result;
        }
    }
    
    public static class IndexingAnalyzer extends AbstractAnalyzer {
        
        /**
         * Indexing order is StandardTokenizer, length sort, ASCII fold, lower-case, edge n-grams
         * with coverage payloads, apostrophe handling, keyword marking; the sort wraps the raw
         * tokenizer, so it orders words on their text before folding and lower-casing.
         */
        protected TokenStream createTokenStream(Tokenizer source) {
            // Sort the designations by size
            source = new LengthSortingTokenizer(source);
            
            // Reassigning source changes only the local variable: the components still hold the
            // StandardTokenizer that receives the Reader, and the sorter pulls from it.
            TokenStream stream = super.createTokenStream(source);
            
            // Work out what portions of the designations can be matched by prefixTerms queries.
            stream = new EdgeNGramPayloadTokenFilter(stream, EdgeNGramPayloadTokenFilter.DEFAULT_MIN_GRAM_SIZE, Integer.MAX_VALUE);
            // Handle apostrophes in a particular way when indexing
            stream = new ApostropheTokenFilter(stream);
            // filter and mark filtered tokens as keywords
            stream = DesignationPrefixQuery.createIndexingTokenStream(stream);
            
            return stream;
        }
    }
    
    /**
     * Uses only the base chain with no n-grams, so a typed query word such as 'hea' matches the
     * indexed prefix gram 'hea' directly.
     */
    public static class QueryAnalyzer extends AbstractAnalyzer {
        
        protected TokenStream createTokenStream(final Tokenizer source) {
            return super.createTokenStream(source);
        }
        
    }
    
    public static class StemQuery extends AbstractAnalyzer {
        
        protected TokenStream createTokenStream(final Tokenizer source) {
            TokenStream tokenStream = super.createTokenStream(source);
            

            // Strips a trailing 's, so "Addison's", already lower-cased, becomes 'addison'.
            tokenStream = new EnglishPossessiveFilter(tokenStream);
            // Emits each token twice, the first copy flagged as a keyword so KStemFilter leaves it
            // unstemmed; both the original word and its stem are searched.
            tokenStream = new KeywordRepeatFilter(tokenStream);
            tokenStream = new KStemFilter(tokenStream);
            // When stemming leaves a word unchanged, the two copies are identical at the same
            // position, and this drops the second.
            tokenStream = new RemoveDuplicatesTokenFilter(tokenStream);
            // Applied last, so both the original and the stemmed copy can be split into number and
            // unit.
            return new UnitsFilter(tokenStream);
            
        }
    }
    
    /**
     * Splits a token that starts with a number (digits and dots) followed by other characters
     * into two tokens: the numeric part and the remainder.
     */
    private static final class UnitsFilter extends TokenFilter {
        
        private final CharTermAttribute charTerm;
        /**
         * Non-null only between the two halves of a split token; it is the term attribute's own
         * array, still holding the remainder characters.
         */
        private char[] buffer = null;
        /**
         * Start of the remainder in buffer, that is, the count of leading digit and dot
         * characters.
         */
        private int offset = -1;
        /**
         * Full length of the token before it was cut to its numeric part.
         */
        private int length = -1;
        
        public UnitsFilter(TokenStream input) {
            super(input);
            this.charTerm = addAttribute(CharTermAttribute.class);
        }
        
        @Override
        public boolean incrementToken() throws IOException {
            // Second half of a split: copies the remainder to the front of the term and emits it
            // without reading more input.
            if (null != buffer) {
                charTerm.copyBuffer(buffer, offset, length - offset);
                buffer = null;
                return true;
            }
            if (input.incrementToken()) {
                length = charTerm.length();
                // Takes the attribute's backing array, not a copy; setLength below only hides the
                // tail, so the remainder survives there for the next call.
                buffer = charTerm.buffer();
                offset = 0;
                // TODO: If statement, with tests to drop KeywordRepeatedFilter if we use UnitsFilter.
                while (offset < length
                       && (Character.isDigit(buffer[offset]) || '.' == buffer[offset])) {
                    // Counts leading digits and dots, for example 2 for '10mg' and 3 for '2.5ml'.
                    ++offset;
                }
                // Splits only when there is both a numeric prefix and something after it: '10mg'
                // gives '10' now and 'mg' on the next call, while '10', 'mg' and '' pass through
                // whole.
                if (offset > 0 && offset < length) {
                    charTerm.setLength(offset);
                } else {
                    buffer = null;
                }
                return true;
            }
            return false;
        }
    }
    
    /**
     * This tokenizer wraps another tokenizer and alters the order of the tokens so that they are sorted by their length.
     * This means we can use the edge ngram filter which does not have injectable scoring logic to score terms based on
     * the percentage of the term that they cover. Ideally a filter could be written to combine sorting with
     * EdgeNGramPayloadTokenFilter so that the output maintains the original ordering of the designation, it just has
     * data on how much of the designation each token covers.
     */
    private static final class LengthSortingTokenizer extends Tokenizer {
        
        /**
         * Shorter strings come first, and equal lengths fall back to String.compareTo, so 'heart'
         * precedes 'attack' and 'bone' precedes 'lung'; subtracting two non-negative lengths
         * cannot overflow.
         */
        private static final Comparator<String> COMPARATOR = new Comparator<String>() {
            
            public int compare(String s1, String s2) {
                int cmp = s1.length() - s2.length();
                return cmp == 0 ? s1.compareTo(s2) : cmp;
            }
        };
        
        /**
         * Holds every token of the current input at once; a PriorityQueue keeps duplicates, so a
         * repeated word is emitted each time it occurs.
         */
        private final PriorityQueue<String> queue;
        /**
         * The real tokenizer, which receives the Reader; this class drains it in primeQueue.
         */
        private final Tokenizer delegate;
        private final CharTermAttribute attr;
        private final PositionIncrementAttribute posn;
        
        /**
         * False until the delegate has been drained for the current input, and set back to false
         * when the queue empties, so the next use drains again.
         */
        private boolean primed;
        /**
         * Next position increment to emit: primeQueue starts it at 1 and each emitted token adds
         * one, so increments run 1, 2, 3 and so on.
         */
        private int count;
        
        LengthSortingTokenizer(Tokenizer delegate) {
            queue = new PriorityQueue<>(COMPARATOR);
            this.delegate = delegate;
            this.attr = addAttribute(CharTermAttribute.class);
            this.posn = addAttribute(PositionIncrementAttribute.class);
            primed = false;
            count = 0;
        }
        
        @Override
        public boolean incrementToken() throws IOException {
            // All input must be read before the first token is emitted, since the shortest word
            // may come last.
            if (!primed) {
                primeQueue();
            }
            if (queue.isEmpty()) {
                primed = false;
                return false;
            }
            String str = queue.remove();
            attr.copyBuffer(str.toCharArray(), 0, str.length());
            posn.setPositionIncrement(count++);
            return true;
        }
        
        @Override
        public void reset() throws IOException {
            // This reset does not reach the delegate; primeQueue resets it when draining begins.
            super.reset();
            primed = false;
            count = 0;
        }
        
        @Override
        public void close() throws IOException {
            super.close();
            // The consuming chain ends at this tokenizer, so close and end are forwarded to the
            // delegate here or it would never receive them.
            delegate.close();
        }
        
        @Override
        public void end() throws IOException {
            super.end();
            delegate.end();
        }
        
        protected void primeQueue() throws IOException {
            queue.clear();
            // Text is copied out of the attribute because its buffer is overwritten by the
            // delegate's next token.
            CharTermAttribute termAttr = delegate.addAttribute(CharTermAttribute.class);
            // Lucene requires reset before the first incrementToken, and nothing else resets the
            // delegate.
            delegate.reset();
            while (delegate.incrementToken()) {
                String str = String.copyValueOf(termAttr.buffer(), 0, termAttr.length());
                queue.add(str);
            }
            primed = true;
            count = 1;
        }
    }
    
    /**
     * Same behaviour as EdgeNGramTokenFilter, but includes a payload
     *
     */
    private static final class EdgeNGramPayloadTokenFilter extends TokenFilter {
        
        public static final int DEFAULT_MAX_GRAM_SIZE = 1;
        public static final int DEFAULT_MIN_GRAM_SIZE = 1;
        
        private final int minGram;
        private final int maxGram;
        
        /**
         * Private copy of the current word's characters; null means the next input token must be
         * read.
         */
        private char[] curTermBuffer;
        private int curTermLength;
        /**
         * Length in code points, so a surrogate pair counts as one character in gram sizes and
         * scores.
         */
        private int curCodePointCount;
        /**
         * Size in code points of the next gram to emit for the current word.
         */
        private int curGramSize;
        
        /**
         * Position increment accumulated from input tokens, applied to the word's first gram and
         * then cleared.
         */
        private int savePosIncr;
        /**
         * Attributes of the current input token, restored before each gram so every gram carries
         * the word's other attributes.
         */
        private AttributeSource.State state;
        
        private final CharTermAttribute termAtt;
        
        private final PositionIncrementAttribute posIncrAtt;
        private final PayloadAttribute payloadAtt;
        
        /**
         * IndexingAnalyzer passes 1 and Integer.MAX_VALUE, so each word yields every prefix from
         * its first letter up to the whole word.
         */
        public EdgeNGramPayloadTokenFilter(TokenStream input, int minGram, int maxGram) {
            super(input);
            
            termAtt = addAttribute(CharTermAttribute.class);
            posIncrAtt = addAttribute(PositionIncrementAttribute.class);
            payloadAtt = addAttribute(PayloadAttribute.class);
            
            if (minGram < 1) {
                throw new IllegalArgumentException("minGram must be greater than zero");
            }
            
            if (minGram > maxGram) {
                throw new IllegalArgumentException("minGram must not be greater than maxGram");
            }
            
            this.minGram = minGram;
            this.maxGram = maxGram;
        }
        
        @Override
        public final boolean incrementToken() throws IOException {
            // Loops until a gram is emitted or input runs out; a finished word clears
            // curTermBuffer and falls through to read the next.
            while (true) {
                if (curTermBuffer == null) {
                    if (!input.incrementToken()) {
                        return false;
                    }
                    else {
                        // Cloned because restoreState and copyBuffer below overwrite the term
                        // attribute's own buffer.
                        curTermBuffer = termAtt.buffer().clone();
                        curTermLength = termAtt.length();
                        curCodePointCount = Character.codePointCount(termAtt, 0, termAtt.length());
                        curGramSize = Math.min(minGram, curCodePointCount);
                        state = captureState();
                        
                        // Accumulates, and is cleared only when a gram of exactly minGram code
                        // points is emitted.
                        savePosIncr += posIncrAtt.getPositionIncrement();
                    }
                }
                if (curGramSize <= maxGram) { // if we have hit bounds, just bail and we have already saved
                                              // everything.
                    
                    if (curGramSize <= curCodePointCount) { // if length matches...
                        restoreState(state);
                        
                        // first loop through
                        if (curGramSize == minGram) {
                            // Only the first gram advances the position; the longer prefixes get
                            // increment 0 and stack on the same position.
                            posIncrAtt.setPositionIncrement(savePosIncr);
                            savePosIncr = 0;
                        }
                        else {
                            posIncrAtt.setPositionIncrement(0);
                        }
                        
                        // Converts the gram size from code points to chars, so a surrogate pair
                        // counts 2 chars in the copy but 1 in the size.
                        int charLength =
                            Character.offsetByCodePoints(curTermBuffer, 0, curTermLength, 0, curGramSize);
                        termAtt.copyBuffer(curTermBuffer, 0, charLength);
                        // The score is the fraction of the word's code points that the gram covers.
                        double score = ((double)curGramSize) / curCodePointCount;
                        // For 'heart' the payloads are h 0.2, he 0.4, hea 0.6, hear 0.8 and heart
                        // 1.0, each stored as a 4-byte float.
                        payloadAtt.setPayload(encodePayload(score));
                        ++curGramSize; // increase gram size for next loop around.
                        return true;
                    }
                }
                // Reached once the next gram would exceed maxGram or the word's length, so the
                // word is finished.
                curTermBuffer = null;
            }
        }
        
        private final BytesRef encodePayload(double value) {
            // Narrowed to float because PayloadHelper.encodeFloat takes a float and yields a
            // 4-byte array.
            return new BytesRef(PayloadHelper.encodeFloat((float)value));
        }
        
        @Override
        public void reset() throws IOException {
            // Drops any half-finished word and pending position increment, so a reused stream
            // starts from its first input token.
            super.reset();
            curTermBuffer = null;
            savePosIncr = 0;
        }
        
    }
}
