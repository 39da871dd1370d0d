/*
 * Opens a Lucene searcher over one code system version's index and, at construction, finds and
 * loads that version's metadata document.
 */
package au.jalrara.ontoserver.indexer;

import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.model.CodeSystemReference;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Basically a regular IndexSearcher, though includes its metadata data in Document format.
 * There should be one such Searcher per code system. Note that the code system reference
 * must provide a specific version.
 */
public class IndexSearcher extends org.apache.lucene.search.IndexSearcher {

	private Document metadataDoc;

	public IndexSearcher(CodeSystemReference csr, IndexReader r) throws IOException {
		this(csr.getUrl(),csr.getVersion(),r);
	}

	public IndexSearcher(String url, String version, IndexReader r) throws IOException {
		super(r);
    	// Both clauses are FILTER, so a document must match url and version exactly and neither
    	// adds to a score.
    	BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(new BooleanClause(new TermQuery
        		(new Term(MetaDataIndexFields.META_CODE_SYSTEM_ID,url)), BooleanClause.Occur.FILTER));
        builder.add(new BooleanClause(new TermQuery
        		(new Term(MetaDataIndexFields.META_CODE_SYSTEM_VERSION,version)), BooleanClause.Occur.FILTER));
        Set<Integer> set = new HashSet<>();
        search(builder.build(), new SetCollector(set));
        // No match means the index holds no metadata for this url and version, and construction
        // fails with OntoserverException.
        if (set.size() < 1)
        	throw new OntoserverException("Did not find meta data document for code system "
        			+ url + " (" + version + ")");
        // If several documents match, the one loaded is whichever the set's iterator yields first.
        metadataDoc = doc(set.iterator().next());
	}
	
	public Document getMetadata() {
		return metadataDoc;
	}

}
