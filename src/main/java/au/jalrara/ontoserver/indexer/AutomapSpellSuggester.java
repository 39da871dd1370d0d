/*
 * Builds a lower-cased word vocabulary from an index's display terms and suggests spellings for a
 * word against it. index splits each display term into tokens kept in tokenSet and writes each
 * token as its own document to an in-memory index, which reader then points at. suggestSimilar
 * lists an exact vocabulary hit first, then DirectSpellChecker suggestions from that index, or
 * prefix matches from tokenSet while no index has been opened.
 */
package au.jalrara.ontoserver.indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.spell.DirectSpellChecker;
import org.apache.lucene.search.spell.SuggestMode;
import org.apache.lucene.search.spell.SuggestWord;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;

public class AutomapSpellSuggester {
	
	private static final Log log = LogFactory.getLog(AutomapSpellSuggester.class);

	/**
	 * Distinct tokens from every index call so far; each call adds to it and rebuilds the
	 * in-memory index from the whole set.
	 */
	private final Set<String> tokenSet = new HashSet<>();
	
	// shorter words first; equal lengths ordered by text so none are dropped
	private final Comparator<String> cmp = new Comparator<String>() {
		public int compare(String o1, String o2) {
			int diff = o1.length()-o2.length();
			return diff != 0 ? diff : o1.compareTo(o2);
		}
	};
	private IndexReader reader;
	// Made here so that an instance indexed after the no-argument constructor can suggest too.
	private final DirectSpellChecker speller = new DirectSpellChecker();
	
	public AutomapSpellSuggester() {}
	
	public AutomapSpellSuggester(IndexReader reader) throws IOException {
		index(reader);
        // Words shorter than four characters get no suggestions from the checker.
        speller.setMinQueryLength(4);
        if (log.isDebugEnabled())
            log.debug("max edits: " + speller.getMaxEdits() + " min prefix " + speller.getMinPrefix() + " min query " + speller.getMinQueryLength());
	}

	public void index(IndexReader reader) throws IOException {
		int count = 0;
		for (LeafReaderContext leaf: reader.leaves()) {
			Terms terms = leaf.reader().terms(CodeSystemIndexFields.DISPLAY);
			if (null == terms) continue;
			TermsEnum itr = terms.iterator();
			BytesRef bytes;
			while ((bytes = itr.next()) != null) {
				count++;
				String term = bytes.utf8ToString().toLowerCase();
				// Splits on runs of anything but word characters and apostrophes, so "(acute)
				// heart's" gives "", "acute" and "heart's"; the leading empty piece is why empty
				// tokens are skipped.
				String[] tokens = term.split("[^\\w\']+");
				for (String tok : tokens) {
					if (!tok.isEmpty())
						tokenSet.add(tok);
				}
			}
		}
		if (log.isDebugEnabled())
			log.debug("Processed " + count + " terms.");
        Directory dir = new ByteBuffersDirectory();
        IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig());
        for (String term: tokenSet) {
            Document doc = new Document();
    		doc.add(new TextField(CodeSystemIndexFields.DISPLAY, term, Field.Store.YES));
            writer.addDocument(doc);
        }
        // Closing commits the documents, and the reader opened next sees only committed data.
        writer.close();
		// Suggestions come from a reader over the token index, never from the source index.
		this.reader = DirectoryReader.open(dir);
	}

	public String[] suggestSimilar(String word, int numSug, float accuracy) throws IOException {
		List<String> matches = new ArrayList<>();
		// An exact match is listed first and counts toward numSug.
		if (exist(word))
			matches.add(word);
		if (null != reader) {
	    	Term term = new Term(CodeSystemIndexFields.DISPLAY, word);
			for (SuggestWord sw: speller.suggestSimilar(term, numSug, reader,
					 SuggestMode.SUGGEST_ALWAYS, accuracy))
				matches.add(sw.string);
		} else {
			// Each pass adds tokenSet entries starting with word, shortest first, then drops
			// word's last character, until numSug entries are gathered or word is down to two
			// characters; "diabx" is tried as "diabx", "diab" and "dia" if hits stay short.
			while (matches.size()<numSug && word.length()>2) {
				SortedSet<String> hits = new TreeSet<>(cmp);
				for (String vocab: tokenSet) {
					if (vocab.startsWith(word))
						hits.add(vocab);
				}
				matches.addAll(hits);
				word = word.substring(0, word.length()-1);
			}
		}
		// Surplus entries from the last pass or the exact match are cut so at most numSug come
		// back.
		if (matches.size() > numSug)
			return matches.subList(0, numSug).toArray(new String[numSug]);
		return matches.toArray(new String[matches.size()]);
	}
	
	/**
	 * Tokens are stored lower-cased, so a word with capitals never matches.
	 */
	public boolean exist(String term) {
		return tokenSet.contains(term);
	}
	
}
