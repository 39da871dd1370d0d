package au.jalrara.ontoserver.api;

import au.jalrara.ontoserver.ExpansionProfile;
import au.jalrara.ontoserver.exceptions.CodeSystemNotFoundException;
import au.jalrara.ontoserver.exceptions.IndexingException;
import au.jalrara.ontoserver.exceptions.InvalidResourceException;
import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.indexer.CodeSystemIndexFields;
import au.jalrara.ontoserver.indexer.ConceptPrefixQuery;
import au.jalrara.ontoserver.indexer.HitCountCollector;
import au.jalrara.ontoserver.indexer.IndexSearcher;
import au.jalrara.ontoserver.indexer.PayloadAnalyzer;
import au.jalrara.ontoserver.indexer.PayloadSimilarity;
import au.jalrara.ontoserver.indexer.SetCollector;
import au.jalrara.ontoserver.indexer.fhir.SimpleFhirIndexer;
import au.jalrara.ontoserver.model.CodeSystemReference;
import au.jalrara.ontoserver.model.QueryParams;
import au.jalrara.ontoserver.model.Results;
import au.jalrara.ontoserver.query.lucene.LuceneQueries;
import au.jalrara.ontoserver.query.lucene.VSQuery;
import au.jalrara.ontoserver.util.LuceneUtils;
import au.jalrara.ontoserver.util.StringUtils;

import ca.uhn.fhir.context.FhirContext;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.codecs.lucene80.Lucene80Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.ValueSet;

/**
 * This is the main API class for accessing the Lucene-based code system index.
 *
 * Before calling any methods in this class, you should index a code system
 * using {@link #indexFhirCodeSystem(java.io.InputStream)}.
 *
 */
public class InternalApi {

  private static final Log log = LogFactory.getLog(InternalApi.class);

  private final Gson gson;

  private final LuceneQueries luceneQueries = new LuceneQueries();

  private final LuceneUtils luceneUtils = new LuceneUtils();

  private final FhirContext ctx;

  /**
   * The root folder of all code system indexes.
   */
  private String rootFolder;

  /**
   * A cache of IndexSearchers around ready for access, by code system URL and then version.
   */
  private final Map<String, Map<String, IndexSearcher>> simpleIndexSearcherCache = new HashMap<>();

  public InternalApi() {
    // Uses the R4 FHIR context, matching the org.hl7.fhir.r4 model types used throughout this
    // class.
    this(new Gson(), FhirContext.forR4());
  }

  public InternalApi(Gson gson, FhirContext ctx) {
    this.gson = gson;
    this.ctx = ctx;

    // Set the root folder to a sensible default.
    String userHome = System.getProperty("user.home");

    if (userHome == null) {
      throw new RuntimeException("Unable to find user home.");
    }

    // Adds a separator only when one is missing, so a home directory given with or without a
    // trailing slash produces the same root folder.
    if (!userHome.endsWith(File.separator)) {
      userHome = userHome + File.separator;
    }

    userHome = userHome + ".ontoserver" + File.separator;
    rootFolder = userHome;

    luceneQueries.setGson(gson);
    // Limits each query to 5000 results.
    luceneQueries.setMaxResults(5000);
    luceneUtils.setGson(gson);
  }

  /**
   * The value is joined to a hash by plain string concatenation, so it must end with a file
   * separator.
   */
  public void setRootFolder(String rootFolder) {
    this.rootFolder = rootFolder;
  }

  /**
   * Clear the cache, forcing loading of new IndexSearchers.
   */
  public void clearCache() {
    // The readers of the cached searchers are closed as they are dropped.
    simpleIndexSearcherCache.values().forEach(searchers -> searchers.values().forEach(InternalApi::close));
    simpleIndexSearcherCache.clear();
  }

  /**
   * Clear the cache of IndexSearchers related to a particular code system.
   *
   * @param url code system URL
   */
  public void clearCache(String url) {
    Map<String, IndexSearcher> searchers = simpleIndexSearcherCache.remove(url);
    if (null != searchers) {
      searchers.values().forEach(InternalApi::close);
    }
  }

  private static void close(IndexSearcher searcher) {
    DirectoryReader reader = (DirectoryReader) searcher.getIndexReader();
    IOUtils.closeWhileHandlingException(reader, reader.directory());
  }

  /**
   * Index the given FHIR code system resource.
   *
   * @param cs the code system to index
   * @return the path of the index
   * @throws IOException
   */
  public synchronized Path indexFhirCodeSystem(CodeSystem cs) throws IOException {
    // The id and version id are fixed to "1" so they agree with the CodeSystemReference ids used
    // by the expand methods.
    cs.getMeta().setVersionId("1");
    cs.setId("1");

    if (!cs.hasUrl()) {
      throw new InvalidResourceException("The code system does not have a url.");
    }

    if (!cs.hasVersion()) {
      throw new InvalidResourceException("The code system does not have a version.");
    }

    Path path = getPathForCodeSystem(cs.getUrl(), cs.getVersion());
    // This returns the directory path, and the writer then opens that directory.
    path = Files.createDirectories(path);
    log.info("Indexing FHIR code system in " + path.toString());
    Map<String, Analyzer> analyzerPerField = new HashMap<>();
    // Only prefixTerms uses the payload analyzer; every other field falls back to
    // StandardAnalyzer.
    analyzerPerField.put("prefixTerms", new PayloadAnalyzer.IndexingAnalyzer());
    Analyzer indexAnalyzer = new PerFieldAnalyzerWrapper(new StandardAnalyzer(), analyzerPerField);
    IndexWriterConfig iwc = new IndexWriterConfig(indexAnalyzer);
    // The codec is fixed here so that index files are written in a known format.
    iwc.setCodec(new Lucene80Codec());
    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    iwc.setSimilarity(new PayloadSimilarity());
    FSDirectory indexDirectory = FSDirectory.open(path);
    IndexWriter iw = new IndexWriter(indexDirectory, iwc);

    try {
      // With CREATE_OR_APPEND, deleteAll clears an existing index for this system and version, so
      // re-indexing replaces it rather than adding duplicates.
      iw.deleteAll();

      SimpleFhirIndexer indexer = new SimpleFhirIndexer();
      indexer.setGson(gson);
      CodeSystemReference csr = new CodeSystemReference(cs.getId(), cs.getUrl(), cs.getVersion());
      indexer.indexDocs(iw, csr, cs, null, false);

      log.debug("Committing index.");
      iw.commit();
      // Removes the stale searchers of every version of this URL so the next query opens the new
      // commit.
      clearCache(cs.getUrl());
      log.debug("Done indexing code system " + cs.getUrl());
    } catch (IOException e) {
      // Rolling back discards uncommitted work and closes the writer, so the previous committed
      // index remains.
      iw.rollback();
      throw new IndexingException("Could not index FHIR code system " + cs.getUrl(), e);
    } catch (Throwable t) {
      iw.rollback();
      throw t;
    } finally {
      try {
        iw.close();
      } catch (IOException e) {
        // If close fails, rollback releases the writer's lock and files.
        iw.rollback();
      }
    }

    return path;
  }

  /**
   * Index the FHIR code system represented by the JSON inside the given input stream.
   *
   * @param codeSystem JSON of the code system
   * @return the path of the index
   * @throws IOException
   */
  public synchronized Path indexFhirCodeSystem(InputStream codeSystem) throws IOException {
    // Parsing errors come from the HAPI parser before any index work starts.
    CodeSystem cs = ctx.newJsonParser().parseResource(CodeSystem.class, codeSystem);
    return indexFhirCodeSystem(cs);
  }

  /**
   * Run validateCode query
   * @param system code system URL
   * @param version code system version
   * @param code code to validate
   * @param display display string to validate
   * @return the validation result
   * @throws IOException
   */
  public Parameters validateCode(String system, String version, String code, String display) throws IOException {
    IndexSearcher is = getIndexSearcher(system, version);

    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    // The version is not filtered here; it selects the index directory the searcher is opened on.
    builder.add(new TermQuery(new Term("csId", system)), BooleanClause.Occur.FILTER);
    builder.add(new TermQuery(new Term("shortId", code)), BooleanClause.Occur.FILTER);

    HitCountCollector collector = new HitCountCollector();
    is.search(builder.build(), collector);
    // The first search only counts hits, so an unknown code returns a result rather than failing.
    if (collector.getTotalHits() < 1) {
      return luceneQueries.noCodeResult(code, system, version);
    }

    Set<Integer> set = new HashSet<>();
    // Collects at most one document id, which is enough to read the concept's stored fields.
    is.search(builder.build(), new SetCollector(set, 1));

    Parameters out = new Parameters();

    Parameters.ParametersParameterComponent resultParam = out.addParameter();
    resultParam.setName("result");

    if (set.size() == 0) {
      throw new RuntimeException("No results. This should not happen!");
    }

    Document doc = is.doc(set.iterator().next());
    Map<String, Boolean> labels = luceneUtils.getAcceptableLabels(doc);

    if (!StringUtils.isEmpty(display)) {
      // An unknown display sets result to false; a known display with no use keeps result true and
      // only adds a warning message.
      if (!labels.containsKey(display)) {
        resultParam.setValue(new BooleanType(false));
        out.addParameter().setName("message")
          .setValue(new StringType(
            "The code " + code + " exists in the code system " + system + ", but the display \"" + display + "\" is incorrect"));
      } else if (!labels.get(display)) {
        out.addParameter().setName("message")
          .setValue(new StringType(
            "The code " + code + " exists in the code system " + system + ", and the display \"" + display + "\" is a valid designation, but it has no specified 'use' and thus may not be acceptable."));
      }
    }

    out.addParameter().setName("display").setValue(new StringType(doc.get("display")));

    // Result is set to true only when no earlier check gave it a value.
    if (!resultParam.hasValue()) {
      resultParam.setValue(new BooleanType(true));
    }

    return out;
  }

  /**
   *
   * @param system code system URL
   * @param version code system version
   * @param code code we want to look up
   * @param attributes list of parameters to return
   * @return the lookup result
   */
  public Parameters lookup(String system, String version, String code, Collection<String> attributes) throws IOException {
    IndexSearcher is = getIndexSearcher(system, version);
    // Each attribute name is wrapped as a CodeType for the lookup.
    return luceneQueries.doLookup(is, system, version, code, attributes.stream().map(CodeType::new).collect(Collectors.toList()));
  }

  /**
   * Run a simple expansion query.
   * @param system code system URL
   * @param version code system version
   * @param filter text filter to apply to concepts
   * @return the expanded value set
   * @throws IOException
   */
  public ValueSet expand(String system, String version, String filter) throws IOException {
    IndexSearcher searcher = getIndexSearcher(system, version);

    // Passing null as the concept filter builds only the system, version and text conditions.
    BooleanQuery expansionQuery = createExpansionQuery(searcher, system, version, filter, null);

    ExpansionProfile ep = new ExpansionProfile();
    ep.filter = filter;

    // Id "1" matches the id that indexFhirCodeSystem gives every code system.
    CodeSystemReference csr = new CodeSystemReference("1", system, version);
    VSQuery query = new VSQuery(new CodeSystemReference("1", system, version), expansionQuery);
    QueryParams queryParams = new QueryParams();
    Results res = luceneQueries.findConceptsByQuery(searcher, query, queryParams, ep);
    return LuceneQueries.TO_VALUESET.process(new ValueSet(), res, Collections.singleton(csr), ep);
  }

  /**
   * Give a concept set filter (e.g., from a FHIR ValueSet) for a simple expansion query with ability to filter by prop_* fields.
   *
   * @param system code system URL
   * @param version code system version
   * @param filter text filter to apply to concepts
   * @param conceptSetFilter ConceptSetFilterComponent (FHIR ValueSet component)
   * @return the expanded value set
   * @throws IOException
   */
  public ValueSet expand(String system, String version, String filter, ValueSet.ConceptSetFilterComponent conceptSetFilter) throws IOException {
    IndexSearcher searcher = getIndexSearcher(system, version);

    BooleanQuery expansionQuery = createExpansionQuery(searcher, system, version, filter, conceptSetFilter);

    ExpansionProfile ep = new ExpansionProfile();
    ep.filter = filter;

    CodeSystemReference csr = new CodeSystemReference("1", system, version);
    VSQuery query = new VSQuery(new CodeSystemReference("1", system, version), expansionQuery);
    QueryParams queryParams = new QueryParams();
    Results res = luceneQueries.findConceptsByQuery(searcher, query, queryParams, ep);
    return LuceneQueries.TO_VALUESET.process(new ValueSet(), res, Collections.singleton(csr), ep);
  }

  private void processFilter(final BooleanQuery.Builder filterBuilder, ValueSet.ConceptSetFilterComponent filter) {
    String prop = filter.getProperty();
    ValueSet.FilterOperator op = filter.getOp();
    String value = filter.getValue();

    // Property fields are stored under a "prop_" prefix, so the name must be encoded the same way
    // it was at index time.
    String fieldId = CodeSystemIndexFields.encodeFieldName("prop_", prop);

    // Only the equality operator is supported; any other operator throws.
    if (op == ValueSet.FilterOperator.EQUAL) {
      Query subQuery = new TermQuery(new Term(fieldId, value));
      filterBuilder.add(subQuery, BooleanClause.Occur.FILTER);

    } else {
      throw new OntoserverException("Filter operator " + op + " is not supported.");
    }
  }

  /**
   * @return True if the code system has a fully-formed index. Currently checks an
   * arbitrary document to ensure that there are stored fields.
   */
  public boolean isIndexed(String system, String version) {
    try {
      IndexSearcher indexSearcher = getIndexSearcher(system, version);
      IndexReader indexReader = indexSearcher.getIndexReader();
      // Reading document 0 throws if the index has no stored documents, and that is reported as
      // not indexed.
      indexReader.document(0);
      return true;
    } catch (CodeSystemNotFoundException | IOException e) {
      return false;
    }
  }

  /**
   * Build an expansion query
   * @param searcher the searcher used to build the filter query
   * @param system code system URL
   * @param version code system version
   * @param filter text filter, may be null or empty
   * @param conceptSetFilter optional property filter
   * @return the expansion query
   * @throws IOException
   */
  private BooleanQuery createExpansionQuery(IndexSearcher searcher, String system, String version, String filter,
      ValueSet.ConceptSetFilterComponent conceptSetFilter) throws IOException {
    BooleanQuery.Builder importBuilder = new BooleanQuery.Builder();

    BooleanQuery.Builder outerBuilder = new BooleanQuery.Builder();
    outerBuilder.add(new TermQuery(new Term("csId", system)), BooleanClause.Occur.FILTER);
    outerBuilder.add(new TermQuery(new Term("csVersion", version)), BooleanClause.Occur.FILTER);
    // The "*" wildcard matches only documents that have a shortId, which are the concept
    // documents.
    outerBuilder.add(new WildcardQuery(new Term("shortId", "*")), BooleanClause.Occur.FILTER);

    if (conceptSetFilter != null) {
      BooleanQuery.Builder conceptFilterBuilder = new BooleanQuery.Builder();
      processFilter(conceptFilterBuilder, conceptSetFilter);
      outerBuilder.add(conceptFilterBuilder.build(), BooleanClause.Occur.FILTER);
    }

    importBuilder.add(outerBuilder.build(), BooleanClause.Occur.MUST);

    BooleanQuery.Builder matchBuilder = new BooleanQuery.Builder();
    matchBuilder.add(importBuilder.build(), BooleanClause.Occur.MUST);
    BooleanQuery matchQuery = matchBuilder.build();

    // If we have a filter, return a query that will match the filter.
    if (filter != null && !filter.isEmpty()) {
      ConceptPrefixQuery.Builder filterBuilder = new ConceptPrefixQuery.Builder();
      filterBuilder.addTerms(filter);

      ConceptPrefixQuery filterQuery = filterBuilder.build(searcher);

      BooleanQuery.Builder combinedBuilder = new BooleanQuery.Builder();
      // FILTER clauses restrict matches without affecting the score, so ranking comes only from
      // the prefix query.
      combinedBuilder.add(new BooleanClause(matchQuery, BooleanClause.Occur.FILTER));
      combinedBuilder.add(new BooleanClause(filterQuery, BooleanClause.Occur.MUST));

      return combinedBuilder.build();
    } else {
      return matchQuery;
    }
  }

  /**
   * Creates or retrieves an IndexSearcher for the given code system and version.
   */
  private IndexSearcher getIndexSearcher(String url, String version) throws IOException {
    IndexSearcher cached = simpleIndexSearcherCache.getOrDefault(url, Collections.emptyMap()).get(version);
    if (null != cached) {
      return cached;
    }

    Path targetPath = getPathForCodeSystem(url, version);

    // Checks that the directory exists before opening it, so a missing index gives
    // CodeSystemNotFoundException instead of an IO error.
    if (!targetPath.toFile().exists()) {
      throw new CodeSystemNotFoundException("Code system " + url + " is not indexed.");
    }

    FSDirectory indexDirectory = FSDirectory.open(targetPath);
    DirectoryReader indexReader = DirectoryReader.open(indexDirectory);
    IndexSearcher indexSearcher;
    try {
      indexSearcher = new IndexSearcher(url, version, indexReader);
    } catch (OntoserverException e) {
      IOUtils.closeWhileHandlingException(indexReader, indexDirectory);
      throw new CodeSystemNotFoundException("The code system " + url + " (" + version + ") was not found.", e);
    }
    // Uses the same similarity as indexing so that payload scores match.
    indexSearcher.setSimilarity(new PayloadSimilarity());
    simpleIndexSearcherCache.computeIfAbsent(url, k -> new HashMap<>()).put(version, indexSearcher);
    return indexSearcher;
  }

  private Path getPathForCodeSystem(String url, String version) {
    // Math.abs of Integer.MIN_VALUE stays negative, so the directory name can begin with "-".
    String hash = String.valueOf(Math.abs(url.hashCode()));
    String baseString = rootFolder + hash + File.separator + SimpleFhirIndexer.INDEX_VERSION;
    String pathString = baseString + File.separator + version;
    Path basePath = Paths.get(baseString).normalize();
    // The version is part of the path, so a value such as "../x" that resolves outside the base
    // folder is rejected.
    if (!Paths.get(pathString).normalize().startsWith(basePath)) {
      throw new InvalidResourceException("The code system version " + version + " is not valid.");
    }
    return Paths.get(pathString);
  }
}
