/*
 * Collects the concepts of one code system in memory as Lucene documents, together with their
 * designations, properties and parent links, and then writes them to an index. Callers first
 * create a concept document with getCodeDocument, then add designations, properties and parent
 * links to it. Each search term is written at once, through the constructor's IndexWriter, as a
 * separate designation document that points back to its concept. Once all links are in,
 * processHierarchy must run to fill each code's direct parents. write then emits the concepts in
 * topological order, adding hierarchy fields and serialized designations, and drops each concept
 * from the maps as it goes; the metadata document records versions, declared property types and
 * filter operators.
 */
package au.jalrara.ontoserver.indexer;

import static au.jalrara.ontoserver.util.GraphUtils.transitiveClosure;
import static au.jalrara.ontoserver.util.GraphUtils.transitiveReduction;
import static au.jalrara.ontoserver.util.StringUtils.isEmpty;
import static java.lang.System.currentTimeMillis;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.toList;

import au.jalrara.ontoserver.exceptions.IndexingException;
import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.exceptions.UnprocessableEntityException;
import au.jalrara.ontoserver.indexer.lucene.fields.BytesRefFieldWithSortedDocValues;
import au.jalrara.ontoserver.indexer.lucene.fields.BytesRefFieldWithSortedSetDocValues;
import au.jalrara.ontoserver.util.StringUtils;
import au.jalrara.ontoserver.util.fhir.CanonicalUri;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.BytesRef;
import org.hl7.fhir.r4.model.CodeSystem.ConceptDefinitionDesignationComponent;
import org.hl7.fhir.r4.model.CodeSystem.FilterOperator;
import org.hl7.fhir.r4.model.CodeSystem.PropertyType;
import org.hl7.fhir.r4.model.Coding;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Base class for building the Lucene index of a code system.
 */
public abstract class AbstractCodeSystemIndexBuilder {

	/**
	 * writeAll flushes the writer each time this many documents have been added. For example,
	 * 250000 documents give flushes after 100000 and 200000, plus the final flush.
	 */
	private static final int WRITE_CHUNK_SIZE = 100000;

	private static final Log log = LogFactory.getLog(AbstractCodeSystemIndexBuilder.class);

	/**
	 * addFSN puts this code in the designation's use coding, and addDesignation checks for it to
	 * index the term as TermKind.FSN. SYNONYM_CONCEPT is the use code that addSynonym sets.
	 */
	private final static String FSN_CONCEPT = "900000000000003001";
	private final static String SYNONYM_CONCEPT = "900000000000013009";

	/**
	 * Returns the weight applied to terms of active (1.0) and inactive (0.9)
	 * concepts.
	 */
	public static final double activeWeight(boolean isActive) {
		// indexTermPrefixes multiplies both of its boosts by this factor.
		return isActive ? 1.0 : 0.9;
	}

	/**
	 * The quoted T and Z are literal characters in the metaIndexTimestamp value.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'");

	/**
	 * statedParents gets the links from addParentChild. allParents gets the links from addParents
	 * and, for transitive systems, the closure computed by processHierarchy. directParents is
	 * filled only by processHierarchy, and TopoSort and the hierarchy fields read it.
	 */
	private static class Hierarchy {
		private final Set<String> statedParents = new HashSet<>();
		private final Set<String> allParents = new HashSet<>();
		private final Set<String> directParents = new HashSet<>();
	}

	/**
	 * Keyed by bare code, unlike codeMap and desigMap, which are keyed by getIdForCode. A parent
	 * gets an empty entry even if it never gets a concept document.
	 */
	private final Map<String, Hierarchy> hierarchyMap = new HashMap<>();
	/**
	 * Codes created as inactive; indexTermPrefixes reads this set to lower the weights of their
	 * terms.
	 */
	private final Set<String> inactive = new HashSet<>();
	/**
	 * Designations per long id, created together with the concept document and removed by
	 * setDesignationFields when the concept is written.
	 */
	private final Map<String, Set<ConceptDefinitionDesignationComponent>> desigMap = new HashMap<>();

	// The IndexWriter for this index.
	private final IndexWriter indexWriter;

	/**
	 * Declared property types, checked by declareFilter and copied into the metadata document.
	 */
	private final Map<String, PropertyType> propTypes = new HashMap<>();

	private final Map<String, Set<FilterOperator>> filterOps = new HashMap<>();

	private final Gson gson;

	/**
	 * Concept documents keyed by long id; writeAll removes each entry once its document has been
	 * added.
	 */
	protected final Map<String, Document> codeMap = new HashMap<>();

	protected final String system;
	protected final String version;

	private final CanonicalUri supplements;
	/**
	 * Language given to display designations. It starts as the language of the JVM default locale,
	 * and setLanguage changes it only for later setDisplayTerm calls.
	 */
	private String language;

	/**
	 * Built once, on the first getMetadataDocument call.
	 */
	private Document metadata = null;

	/**
	 * Number of designation documents written by indexTermPrefixes, reported at the end of write.
	 */
	private int prefixDocCount;

	/**
	 * Creates a new CodeSystembuilder.
	 * 
	 * @param writer      Provides access to Lucene
	 * @param gson        A Gson to use to create JSON elements
	 * @param system      The system URI of the code system for which this builder
	 *                    is a helper.
	 * @param version     The system version of the code system for which this
	 *                    builder is a helper.
	 * @param supplements The system supplemented by this index, if any.
	 */
	protected AbstractCodeSystemIndexBuilder(IndexWriter writer, Gson gson, String system, String version,
			CanonicalUri supplements) {
		// A version that isEmpty reports as empty becomes "", so the version fields and ids are
		// built from "" in that case.
		version = isEmpty(version) ? "" : version;
		this.indexWriter = writer;
		this.gson = gson;
		this.system = system;
		this.version = version;
		this.supplements = supplements;

		/* Set up default language value from environment */
		this.language = Locale.getDefault().getLanguage();
	}

	/**
	 * Returns the name of the code system index. This is implemented by specific
	 * term server implementations.
	 */
	public abstract String getName();

	/**
	 * Returns the version of this code system implementation.
	 */
	protected abstract String getTechnicalVersion();

	/**
	 * Returns true if the code system has a transitive hierarchy. A code system
	 * implementation overrides this function to provide this information.
	 * 
	 * @return true if the code system hierarchy is transitive
	 */
	protected abstract boolean isTransitive();

	/**
	 * Returns true if the code system is case sensitive. A code system
	 * implementation overrides this function to provide this information.
	 * 
	 * @return true if the code system is case sensitive
	 */
	protected abstract boolean isCaseSensitive();

	/**
	 * Returns the index semantic version. A code system implementation overrides
	 * this function to provide this information.
	 * 
	 * @return the index semantic version
	 */
	protected abstract String getIndexVersion();

	/**
	 * Returns the same instance after the first call, so properties and filters declared after
	 * that call do not reach the metadata.
	 */
	public Document getMetadataDocument() {
		if (null == metadata) {
			metadata = new Document();
			initMetadata(metadata);
		}
		return metadata;
	}

	/**
	 * metaIndexVersion and metaIndexSemanticVersion both take getIndexVersion. The property and
	 * filter entries are stored-only fields.
	 */
	protected void initMetadata(Document metadataDoc) {
		metadataDoc.add(new StringField("metaIndexVersion", getIndexVersion(), Store.YES));
		metadataDoc.add(new StringField("metaIndexSemanticVersion", getIndexVersion(), Store.YES));
		metadataDoc.add(new StringField("codeSystemId", system, Store.YES));
		metadataDoc.add(new StringField("codeSystemVersion", version, Store.YES));
		metadataDoc.add(new StringField("technicalVersion", getTechnicalVersion(), Store.YES));
		metadataDoc.add(new StringField("codeSystemName", getName(), Store.YES));
		metadataDoc
				.add(new StringField("caseSensitive", isCaseSensitive() ? "T" : "F", Store.YES));
		metadataDoc.add(new StringField("metaIndexTimestamp",
				TIMESTAMP_FORMAT.print(currentTimeMillis()), Store.YES));
		for (Entry<String, PropertyType> entry : propTypes.entrySet()) {
			metadata.add(
					new StoredField(MetaDataIndexFields.encodeFieldName("prop_", entry.getKey()),
							entry.getValue().toCode()));
		}
		// One field per operator, so a filter declared with three operators yields three fields
		// with the same encoded name.
		for (Entry<String, Set<FilterOperator>> entry : filterOps.entrySet()) {
			for (FilterOperator op : entry.getValue()) {
				metadata.add(new StoredField(
						MetaDataIndexFields.encodeFieldName("filter_", entry.getKey()),
						op.toCode()));
			}
		}
	}

	/**
	 * Adds an indexed, stored field straight to the given document. Unlike addProperty, it does
	 * not skip empty values.
	 */
	public void setProperty(Document doc, String prop, String value) {
		doc.add(new StringField(MetaDataIndexFields.encodeFieldName("prop_", prop), value, Store.YES));
	}

	/**
	 * put runs before the comparison, so declaring the same type again is allowed. On a mismatch
	 * the map already holds the new type when the exception is thrown.
	 */
	public void declareProperty(String prop, PropertyType type) {
		PropertyType oldType = propTypes.put(prop, type);
		if (null != oldType && !type.equals(oldType)) {
			throw new OntoserverException("Property name '" + prop
					+ "' was previously declared with a different type (should be '" + oldType + "' but was " + type
					+ ")");
		}
	}

	/**
	 * Each operator is checked against the property type only if the property was declared before
	 * this call; an undeclared property passes every check. Operators are kept in a set per filter
	 * name, so repeats collapse. An exception part way through leaves the earlier operators
	 * recorded. For example, declaring REGEX on a property declared as CODING throws.
	 */
	public void declareFilter(String filter, FilterOperator... ops) {
		for (FilterOperator op : ops) {

			// check
			switch (op) {
				case ISA:
				case DESCENDENTOF:
				case ISNOTA:
				case GENERALIZES: {
					PropertyType type = propTypes.get(filter);
					if (null != type && !(PropertyType.CODE.equals(type)) && !(PropertyType.CODING.equals(type))) {
						throw new OntoserverException("Property type " + type.toCode()
								+ " cannot be used with filter operator "
								+ op.toCode() + ": only " + PropertyType.CODE.toCode() + " and "
								+ PropertyType.CODING.toCode() + " properties can be used with this operator.");
					}
					break;
				}
				case REGEX: {
					PropertyType type = propTypes.get(filter);
					if (null != type && !(PropertyType.STRING.equals(type) || PropertyType.INTEGER.equals(type)
							|| PropertyType.CODE.equals(type))) {
						throw new OntoserverException("Property type " + type.toCode()
								+ " cannot be used with filter operator "
								+ op.toCode() + ": only " + PropertyType.STRING.toCode() + ", "
								+ PropertyType.INTEGER.toCode() + " and " + PropertyType.CODE.toCode()
								+ " properties can be used with this operator.");
					}
					break;
				}
			// These operators put no limit on the property type.
			case EQUAL:
				break;
			case EXISTS:
				break;
			case IN:
				break;
			case NOTIN:
				break;
			default:
				break;
			}

			if (!filterOps.containsKey(filter)) {
				filterOps.put(filter, new HashSet<FilterOperator>());
			}
			filterOps.get(filter).add(op);
		}
	}

	/**
	 * Returns null for a code that was never created or whose document has already been written.
	 */
	public Document lookupDocument(String code) {
		String id = getIdForCode(code);
		return codeMap.get(id);
	}

	/**
	 * An empty term is skipped. Otherwise the designation set must exist, so the document must
	 * come from getCodeDocument and not yet be written. This path adds the display designation to
	 * the set without the deep-equality check that addDesignation makes, and indexes the term as
	 * PREFERRED.
	 */
	public void setDisplayTerm(Document doc, String term) {
		if (!isEmpty(term)) {
			ConceptDefinitionDesignationComponent desig = new ConceptDefinitionDesignationComponent().setValue(term)
					.setLanguage(language)
					.setUse(new Coding("http://terminology.hl7.org/CodeSystem/designation-usage", "display", null));
			desigMap.get(getIdForDoc(doc)).add(desig);
			doc.add(new StringField("display", term, Store.YES));
			addSearchTerm(doc, term, TermKind.PREFERRED);
		}
	}

	/**
	 * Creates the document only on the first request for a code. Later calls return the existing
	 * one, and their active flag is not recorded in inactive. longId comes from the concept id,
	 * which has no version. shortId holds the bare code, which getCodeForDoc reads back.
	 */
	private Document doGetCodeDocument(String code, boolean active) {
		String id = getIdForCode(code);
		if (!this.codeMap.containsKey(id)) {
			Document doc = new Document();
			Set<ConceptDefinitionDesignationComponent> designations = new HashSet<>();
			this.codeMap.put(id, doc);
			this.desigMap.put(id, designations);
			doc.add(new BytesRefFieldWithSortedDocValues("id", new BytesRef(id), Store.YES));
			doc.add(new StringField("csId", system, Store.YES));
			doc.add(new StringField("csVersion", version, Store.YES));
			doc.add(new BytesRefFieldWithSortedDocValues("longId", new BytesRef(getConceptIdForCode(code)),
					Store.NO));
			doc.add(new StringField("shortId", code, Store.YES));
			// This must come before the addSearchTerm below, because indexTermPrefixes reads
			// inactive to weight the code's own term.
			if (!active) {
				inactive.add(code);
			}
			// Concepts of a supplement also carry the supplemented system's URI and, if present,
			// its version.
			if (null != supplements) {
				doc.add(new StringField("supplementId", supplements.getUri(), Store.YES));
				if (supplements.hasVersion()) {
					doc.add(new StringField("supplementVersion", supplements.getVersion(), Store.YES));
				}
			}

			/*
			 * We'll set the descriptions when we have them so that a) we have the full list
			 * at the end, before we store it, and b) we don't store a description set
			 * redundantly
			 */
			addSearchTerm(doc, code, TermKind.SYNONYM);
		}
		return codeMap.get(id);
	}

	private final Document lookupCode(String code) {
		return codeMap.get(getIdForCode(code));
	}

	/**
	 * Creates or fetches the document first, then adds the display term.
	 */
	public Document getCodeDocument(String code, String display, boolean active) {
		Document doc = getCodeDocument(code, active);
		setDisplayTerm(doc, display);
		return doc;
	}

	/**
	 * The active field is added only once. A second request logs a warning, and the document keeps
	 * the first flag.
	 */
	public Document getCodeDocument(String code, boolean active) {
		Document doc = doGetCodeDocument(code, active);
		if (null == doc.get("active")) {
			doc.add(new StringField("active", active ? "T" : "F", Store.YES));
		} else {
			log.warn("Concept Document creation requested twice for " + code);
		}
		return doc;
	}

	/**
	 * Counts the concepts still held; the count falls during write as documents are removed.
	 */
	public int size() {
		return codeMap.size();
	}

	/**
	 * Writes out all the prepared indices and releases any allocated resources.
	 * After this method is called, the object is not useful.
	 * 
	 * @param writer The IndexWriter for the new index
	 * @throws IOException An underlying error.
	 */
	public void write(IndexWriter writer) throws IOException {
		// TopoSort follows directParents, so processHierarchy must have run. The order puts each
		// child before its parents. This matters because setHierarchyFields on a child records it
		// on each parent's document, and a parent already written and removed from codeMap would
		// make storeDirectChildren throw.
		Stream<Document> docs = new TopoSort(getAllCodes(), this::getParentsForCode).stream().map(this::getDocForCode);
		if (log.isInfoEnabled()) {
			log.info("Adding " + size() + " Concept documents to index.");
		}
		// Runs just before each addDocument: hierarchy fields first, then preAdd, which stores the
		// designations.
		int conceptCount = writeAll(writer, docs, (d) -> {
			setHierarchyFields(d);
			preAdd(d);
		});
		if (log.isInfoEnabled()) {
			log.info("Added " + prefixDocCount + " Designation documents to index.");
			log.info("Added " + conceptCount + " Concept documents to index.");
		}
	}

	/**
	 * The one-element array is a counter that the lambda can change. forEachOrdered keeps the
	 * stream's order. Checked IOExceptions and IllegalArgumentExceptions from the writer are
	 * wrapped in RuntimeException, since the lambda cannot throw IOException. Returns the number
	 * of documents added.
	 */
	protected int writeAll(IndexWriter writer, final Stream<Document> docs, Consumer<Document> c)
			throws IOException {
		int[] i = { 0 };
		docs.forEachOrdered(doc -> {
			if (null != c) {
				c.accept(doc);
			}
			try {
				writer.addDocument(doc);
				if ((0 == ++i[0] % WRITE_CHUNK_SIZE)) {
					writer.flush();
					if (log.isDebugEnabled()) {
						log.debug("Added " + i[0] + " documents...");
					}
				}
			} catch (IllegalArgumentException e) {
				String code = getCodeForDoc(doc);
				log.error("Failed writing index entry for " + code);
				// Also logs the document's normalForm property value, to help diagnose the failed
				// entry.
				log.error("Normal form: " + doc.get(MetaDataIndexFields.encodeFieldName("prop_", "normalForm")));
				throw new RuntimeException("Failed writing index entry for " + code, e);
			} catch (IOException e) {
				String code = getCodeForDoc(doc);
				log.error("Failed writing index entry for " + code);
				e.printStackTrace();
				throw new RuntimeException("Failed writing index entry for " + code, e);
			}
			// Dropping the written concept frees memory, but later lookups, getAncestors and
			// addDesignation for that code no longer find it.
			this.codeMap.remove(getIdForDoc(doc));
			this.hierarchyMap.remove(getCodeForDoc(doc));
		});
		writer.flush();
		if (log.isInfoEnabled()) {
			log.info("Finished adding " + i[0] + " documents.");
		}
		return i[0];
	}

	/**
	 * Collected into a new list, so removing entries from codeMap during write does not disturb
	 * this snapshot.
	 */
	protected Collection<String> getAllCodes() {
		return codeMap.values().stream().map(doc -> getCodeForDoc(doc)).collect(toList());
	}

	/**
	 * Returns the live directParents set, or an empty set for a code with no hierarchy entry.
	 */
	protected Set<String> getParentsForCode(String code) {
		Hierarchy hierarchy = hierarchyMap.get(code);
		if (null == hierarchy)
			return emptySet();
		return hierarchy.directParents;
	}

	protected Document getDocForCode(String code) {
		return codeMap.get(getIdForCode(code));
	}

	/**
	 * Computes the whole order in the constructor, and stream can then be called any number of
	 * times. Nodes reached only through edges are placed in the order as well.
	 */
	public static class TopoSort {

		/**
		 * stack holds the current depth-first path and is used to detect cycles; marked holds
		 * finished nodes. stack.contains takes time linear in the path length.
		 */
		private final Deque<String> stack = new ArrayDeque<String>();
		private final Set<String> marked = new HashSet<>();
		private final Deque<String> sorted;
		private final Function<String, Set<String>> getEdges;

		public TopoSort(Collection<String> nodes, Function<String, Set<String>> getEdges) {
			log.debug("Computing topological ordering");
			this.sorted = new ArrayDeque<String>(nodes.size());
			this.getEdges = getEdges;

			nodes.forEach(n -> visit(n));
			// marked is needed only while sorting, so it is cleared once the order is built.
			marked.clear();
		}

		public Stream<String> stream() {
			return sorted.stream();
		}

		/**
		 * This is a depth-first visit that follows parent edges. A node is pushed onto sorted only
		 * after all of its parents, and since push adds at the head, parents end up behind their
		 * children. Meeting a node that is still on the current stack means the hierarchy contains
		 * a cycle.
		 */
		private void visit(String n) {
			if (marked.contains(n)) {
				return;
			}
			if (stack.contains(n)) {
				throw new UnprocessableEntityException("CodeSystem hierarchy contains cycle");
			}
			// A node whose edge set is null is finished without any recursion. Recursion depth
			// grows with the depth of the hierarchy.
			Set<String> e = getEdges.apply(n);
			if (null != e) {
				stack.push(n);
				e.forEach(m -> visit(m));
				stack.pop();
			}
			marked.add(n);
			sorted.push(n);
		}
	}

	/**
	 * Subclasses that override this hook should still call setDesignationFields, since that call
	 * stores the designations and releases them.
	 */
	protected void preAdd(Document doc) {
		setDesignationFields(doc);
	}

	/**
	 * For a supplement, the id is built from the supplemented system's URI and version instead of
	 * this builder's system and version.
	 */
	public String getIdForCode(String code) {
		if (null == supplements) {
			return IndexUtils.convertToLongId(system, version, code);
		}
		return IndexUtils.convertToLongId(supplements.getUri(), supplements.getVersion(), code);
	}

	/**
	 * Like getIdForCode, but without a version.
	 */
	public String getConceptIdForCode(String code) {
		if (null == supplements) {
			return IndexUtils.convertToConceptId(system, code);
		}
		return IndexUtils.convertToConceptId(supplements.getUri(), code);
	}

	/**
	 * Recomputes the id from the shortId field instead of reading the stored id field.
	 */
	protected String getIdForDoc(Document doc) {
		return getIdForCode(getCodeForDoc(doc));
	}

	protected String getCodeForDoc(Document doc) {
		return doc.get("shortId");
	}

	/**
	 * Writes the designation document first and only then adds the synonym field to the concept
	 * document. An IOException is wrapped in IndexingException.
	 */
	public void addSearchTerm(Document doc, String term, TermKind kind) {
		try {
			indexTermPrefixes(getCodeForDoc(doc), term, kind);
			doc.add(new TextField("synonym", term, Store.YES));
		} catch (IOException e) {
			throw new IndexingException("Problem adding term to search index", e);
		}
	}

	/**
	 * For FSN terms, a trailing parenthesised part is removed before counting tokens, but the full
	 * term is still indexed. For example, "Heart attack (disorder)" counts 2 tokens, so the weight
	 * is 0.5, the searchBoost is 0.4 and the automapBoost is 0.55. The stop-word set is empty, so
	 * every word counts.
	 */
	private final void indexTermPrefixes(String code, String term, TermKind kind) throws IOException {
		String countTerm = term;
		if (TermKind.FSN.equals(kind)) {
			countTerm = term.replaceFirst("\\([^)]*\\)$", "");
		}
		int tokenCount = 0;
		CharArraySet stopWords = new CharArraySet(0, true);
		try (StandardAnalyzer sa = new StandardAnalyzer(stopWords);
				TokenStream ts = sa.tokenStream("prefixTerms", countTerm);) {
			ts.reset();

			while (ts.incrementToken()) {
				tokenCount++;
			}
		}
		// The weight is the inverse of the token count, so shorter terms score higher. For
		// example, a 4-token term gets 0.25, and for an inactive concept this becomes 0.225. A
		// term that the analyzer gives no tokens counts as one token.
		double indexWeight = 1.0 / Math.max(1, tokenCount);

		indexWeight = activeWeight(!inactive.contains(code)) * indexWeight;

		// Each designation document gets a random id; idRef links it to its concept's long id.
		String id = UUID.randomUUID().toString();
		double kindWeight, automapWeight;
		// For example, an active 2-token term gets a searchBoost of 0.5 and an automapBoost of 0.5
		// when PREFERRED, and 0.3 and 0.45 when SYNONYM.
		switch (kind) {
			case FSN:
				kindWeight = 0.8;
				automapWeight = 1.1;
				break;
			case PREFERRED:
				kindWeight = 1.0;
				automapWeight = 1.0;
				break;
			case SYNONYM:
				kindWeight = 0.6;
				automapWeight = 0.9;
				break;
			default:
				kindWeight = 1.0;
				automapWeight = 1.0;
				break;
		}
		Document descDoc = new Document();
		descDoc.add(new BytesRefFieldWithSortedDocValues("id", new BytesRef(id), Store.YES));
		descDoc.add(new BytesRefFieldWithSortedSetDocValues("idRef", new BytesRef(getIdForCode(code)),
				Store.NO));
		descDoc.add(new TextField("synonym", term, Store.YES));
		// Lowercased and indexed only, with no stored value.
		descDoc.add(new TextField("prefixTerms", term.toLowerCase(), Store.NO));
		descDoc.add(new DoubleDocValuesField("searchBoost", indexWeight * kindWeight));
		descDoc.add(new DoubleDocValuesField("automapBoost", indexWeight * automapWeight));
		// Added right away, so the designation documents reach the writer before their concept
		// document.
		indexWriter.addDocument(descDoc);

		prefixDocCount++;
	}

	public void addSynonym(Document doc, String term) {
		addSynonym(doc, term, null);
	}

	/**
	 * The language may be null, as it is in the two-argument overload.
	 */
	public void addSynonym(Document doc, String term, String language) {
		addDesignation(doc, new ConceptDefinitionDesignationComponent()
				.setUse(new Coding().setCode(SYNONYM_CONCEPT).setDisplay("Synonym").setSystem("http://snomed.info/sct"))
				.setLanguage(language).setValue(term));
	}

	public void addFSN(Document doc, String term) {
		addFSN(doc, term, null);
	}

	public void addFSN(Document doc, String term, String language) {
		addDesignation(doc, new ConceptDefinitionDesignationComponent()
				.setUse(new Coding().setCode(FSN_CONCEPT).setDisplay("Fully specified name").setSystem("http://snomed.info/sct"))
				.setLanguage(language).setValue(term));
	}

	/**
	 * Has no use coding, so addDesignation indexes it as SYNONYM.
	 */
	public void addUnacceptable(Document doc, String term, String language) {
		addDesignation(doc, new ConceptDefinitionDesignationComponent().setLanguage(language).setValue(term));
	}

	/**
	 * Throws if the document has no designation set, which happens for an unknown or already
	 * written concept. A designation deep-equal to one already held, including the display from
	 * setDisplayTerm, is ignored and adds no search term. The FSN use code selects FSN; any other
	 * use, or no use, selects SYNONYM.
	 */
	public void addDesignation(Document doc, ConceptDefinitionDesignationComponent designation) {
		Set<ConceptDefinitionDesignationComponent> designations = desigMap.get(getIdForDoc(doc));
		if (null == designations) {
			throw new IllegalStateException("No designations for " + getIdForDoc(doc));
		}
		for (ConceptDefinitionDesignationComponent d : designations) {
			if (designation.equalsDeep(d)) {
				return;
			}
		}
		String designationCode = null;
		if (designation.hasUse()) {
			Coding use = designation.getUse();
			if (use.hasCode()) {
				designationCode = use.getCode();
			}
		}
		String term = designation.getValue();
		if (FSN_CONCEPT.equals(designationCode)) {
			addSearchTerm(doc, term, TermKind.FSN);
		} else {
			addSearchTerm(doc, term, TermKind.SYNONYM);
		}
		designations.add(designation);
	}

	/**
	 * Empty values are logged and dropped. The code must have a live document, because
	 * lookupCode's result is used without a null check.
	 */
	public final void addProperty(String code, String property, String value) {
		if (StringUtils.isEmpty(value)) {
			log.warn("Value for " + property + " of code " + code + " must not be empty");
			return;
		}
		Document doc = lookupCode(code);
		doc.add(new StringField(MetaDataIndexFields.encodeFieldName("prop_", property), value, Store.YES));
	}

	/**
	 * Gives the parent its own entry, so closure, reduction and TopoSort treat it as a node.
	 */
	public final void addParentChild(final String parentCode, final String childCode) {
		if (!this.hierarchyMap.containsKey(parentCode)) {
			this.hierarchyMap.put(parentCode, new Hierarchy());
		}
		Hierarchy hierarchy = getHierarchy(childCode);
		hierarchy.statedParents.add(parentCode);
	}

	/**
	 * Records the listed codes as ancestors and gives each of them its own entry.
	 */
	public final void addParents(final List<String> parentCodes, final String childCode) {
		Hierarchy hierarchy = getHierarchy(childCode);
		hierarchy.allParents.addAll(parentCodes);
		parentCodes.forEach(p -> {
			if (!this.hierarchyMap.containsKey(p)) {
				this.hierarchyMap.put(p, new Hierarchy());
			}
		});
	}

	protected Hierarchy getHierarchy(final String code) {
		Hierarchy hierarchy = this.hierarchyMap.get(code);
		if (hierarchy == null) {
			hierarchy = new Hierarchy();
			this.hierarchyMap.put(code, hierarchy);
		}
		return hierarchy;
	}

	/**
	 * Checks the two input sets, not directParents, so it gives the right answer before
	 * processHierarchy runs.
	 */
	public boolean hasParents(final String childCode) {
		Hierarchy hierarchy = this.hierarchyMap.get(childCode);
		return (hierarchy != null && (!hierarchy.allParents.isEmpty() || !hierarchy.statedParents.isEmpty()));
	}

	/**
	 * Transitive systems merge the stated parents into allParents, close them, and then reduce
	 * them to get directParents. Other systems copy the stated parents unchanged into
	 * directParents and leave allParents as addParents set it.
	 */
	public void processHierarchy() {
		if (isTransitive()) {
			// add the stated parents, which are the only ones for now, to the all parents
			hierarchyMap.values().forEach(h -> h.allParents.addAll(h.statedParents));
			// and now compute the transitive closure of the all parents
			if (log.isDebugEnabled()) {
				log.debug("Computing Transitive Closure");
			}
			// Every parent has a key because addParentChild and addParents register parents, so
			// this get finds an entry for each key.
			transitiveClosure(hierarchyMap.keySet(), k -> hierarchyMap.get(k).allParents);
			if (log.isDebugEnabled()) {
				log.debug("Computing Transitive Reduction");
			}
			// The reduction returns a map from code to parents, and those parents are added to
			// each code's directParents.
			transitiveReduction(hierarchyMap.keySet(), k -> {
				Hierarchy hierarchy = hierarchyMap.get(k);
				if (null == hierarchy) {
					hierarchy = new Hierarchy();
					hierarchyMap.put(k, hierarchy);
				}
				return hierarchy.allParents;
			}).forEach((k, v) -> hierarchyMap.get(k).directParents.addAll(v));
		} else {
			hierarchyMap.values().forEach(h -> h.directParents.addAll(h.statedParents));
		}
	}

	/**
	 * Adds ancestors and direct parents to this document, and records this code on each parent's
	 * document, which must not yet be written.
	 */
	protected void setHierarchyFields(final Document doc) {
		String code = getCodeForDoc(doc);
		Hierarchy hierarchy = hierarchyMap.get(code);
		if (null != hierarchy) {
			Set<String> ancestors = hierarchy.allParents;
			storeAncestors(code, ancestors);

			Set<String> parents = hierarchy.directParents;
			storeDirectParents(code, parents);

			for (String parent : parents) {
				storeDirectChildren(parent, Collections.singleton(code));
			}
		}
	}

	/**
	 * A code listed among its own ancestors means the hierarchy has a cycle. Each ancestor is
	 * stored both as a plain code and as a doc-values long id.
	 */
	public void storeAncestors(final String code, final Set<String> ancestors) {
		Document doc = lookupCode(code);
		if (ancestors.contains(code)) {
			throw new UnprocessableEntityException("Code " + code + " cannot be an ancestor of itself");
		}
		for (String parent : ancestors) {
			doc.add(new StoredField("allParents", parent));
			doc.add(new BytesRefFieldWithSortedSetDocValues("allParentsV", new BytesRef(getIdForCode(parent)),
					Store.YES));
		}
	}

	/**
	 * Throws IndexingException if the child has no live document.
	 */
	public void storeDirectParents(final String code, final Set<String> parents) {
		Document doc = lookupCode(code);
		if (null == doc) {
			throw new IndexingException("Child code not found: " + code);
		}
		if (parents.contains(code)) {
			throw new UnprocessableEntityException("Code " + code + " cannot be a direct parent of itself");
		}
		for (String parent : parents) {
			doc.add(new StoredField("directParents", parent));
			doc.add(new BytesRefFieldWithSortedSetDocValues("directParentsV", new BytesRef(getIdForCode(parent)),
					Store.YES));
		}
	}

	/**
	 * setHierarchyFields calls this once per child with a single code, so a parent gains one
	 * directChildren field for each child as the children are written.
	 */
	public void storeDirectChildren(final String code, final Set<String> children) {
		Document doc = lookupCode(code);
		if (null == doc) {
			throw new IndexingException("Parent code not found: " + code);
		}
		if (children.contains(code)) {
			throw new UnprocessableEntityException("Code " + code + " cannot be a direct child of itself");
		}

		for (String child : children) {
			doc.add(new StoredField("directChildren", child));
		}
	}

	/**
	 * Removing the set frees it; any later addDesignation for this concept throws. The
	 * designations are stored as JSON through the builder's Gson.
	 */
	protected void setDesignationFields(final Document doc) {
		Set<ConceptDefinitionDesignationComponent> designations = desigMap.remove(getIdForDoc(doc));
		doc.add(new StoredField("fhirDesignations", gson.toJson(designations)));
	}

	/**
	 * The base builder does not support relationships; all three relationship methods throw.
	 */
	public void addRelationship(IndexWriter writer, String relId, String srcId, String typeId, String tgtId,
			String relationshipGroup) {
		throw new IllegalStateException("Not implemented");
	}

	public void addNumberRelationship(IndexWriter writer, String relId, String srcId, String typeId, double tgtValue,
			String relationshipGroup) {
		throw new IllegalStateException("Not implemented");
	}

	public void addStringRelationship(IndexWriter writer, String relId, String srcId, String typeId, String tgtValue,
			String relationshipGroup) {
		throw new IllegalStateException("Not implemented");
	}

	/**
	 * Returns the live allParents set, which is complete only after processHierarchy for
	 * transitive systems. Throws for a code with no entry, including one whose document has
	 * already been written.
	 */
	public Set<String> getAncestors(String code) {
		if (!hierarchyMap.containsKey(code)) {
			throw new IllegalArgumentException("Attempt to find ancestors of unknown concept: " + code);
		}

		return hierarchyMap.get(code).allParents;
	}

	/**
	 * Only later setDisplayTerm calls use this; the other add methods take their language as an
	 * argument.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

}
