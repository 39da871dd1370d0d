/*
 * Builds FHIR R4 value set expansions and code lookup results from a Lucene index that holds code
 * system metadata documents, concept documents, supplement documents and relationship documents.
 * findConceptsByQuery pages the hits of a prepared query and turns each concept document into an
 * expansion entry through getContainsForDoc and updateContainsForDoc. It then merges supplement
 * documents into the entry for the same system, code and version, and picks display text.
 * TO_VALUESET wraps such Results into an expanded ValueSet with its expansion parameters. doLookup
 * runs one combined query whose hits LookupCollector sorts into metadata, concept and relationship
 * documents before the properties are added. findConceptsByQuery stores the property types from
 * getMetadata in expansionProfile.propTypes before populateProperties reads them, so that order
 * must hold.
 */
package au.jalrara.ontoserver.query.lucene;

import static au.jalrara.ontoserver.indexer.MetaDataIndexFields.decodeFieldName;
import static au.jalrara.ontoserver.indexer.MetaDataIndexFields.encodeFieldName;
import static au.jalrara.ontoserver.util.StringUtils.isEmpty;
import static au.jalrara.ontoserver.util.fhir.ExtensionUrls.ONTO_EXPANSION_PROFILE;
import static au.jalrara.ontoserver.util.snomed.SnomedUtils.isInactive;
import static java.lang.Math.multiplyExact;

import au.jalrara.ontoserver.ExpansionProfile;
import au.jalrara.ontoserver.ExpansionResultsProcessor;
import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.exceptions.ResourceNotFoundException;
import au.jalrara.ontoserver.exceptions.UnprocessableEntityException;
import au.jalrara.ontoserver.indexer.HitCountCollector;
import au.jalrara.ontoserver.model.CodeSystemReference;
import au.jalrara.ontoserver.model.QueryParams;
import au.jalrara.ontoserver.model.Results;
import au.jalrara.ontoserver.util.StringUtils;
import au.jalrara.ontoserver.util.fhir.CanonicalUri;
import au.jalrara.ontoserver.util.snomed.SnomedUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.util.BytesRef;
import org.hl7.fhir.exceptions.FHIRFormatError;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.CodeSystem.ConceptDefinitionDesignationComponent;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.DateTimeType;
import org.hl7.fhir.r4.model.DecimalType;
import org.hl7.fhir.r4.model.Enumerations.PublicationStatus;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Parameters.ParametersParameterComponent;
import org.hl7.fhir.r4.model.PrimitiveType;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.UriType;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.model.ValueSet.ConceptReferenceComponent;
import org.hl7.fhir.r4.model.ValueSet.ConceptReferenceDesignationComponent;
import org.hl7.fhir.r4.model.ValueSet.ValueSetExpansionComponent;
import org.hl7.fhir.r4.model.ValueSet.ValueSetExpansionContainsComponent;
import org.hl7.fhir.r4.model.ValueSet.ValueSetExpansionParameterComponent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs Lucene queries for value set expansion and code lookup.
 */
@Component
public class LuceneQueries {

    private static final Log log = LogFactory.getLog(LuceneQueries.class);

    /**
     * Extension URL under which each property value is attached to an expansion entry, as a nested
     * pair of "code" and "value_x_" extensions.
     */
    private static final String v5PropertyExtension =
            "http://hl7.org/fhir/5.0/StructureDefinition/extension-ValueSet.expansion.contains.property";

    // Sorts by display, ignoring case, pushing items without display to the end.
    private static final Comparator<ValueSetExpansionContainsComponent> MATCH_COMPARATOR = (a, b) -> {
        // An entry without display sorts after one with display, and two entries without display
        // compare equal. List.sort is stable, so such entries keep their score order.
        if (!a.hasDisplay()) {
            return b.hasDisplay() ? 1 : 0;
        } else if (!b.hasDisplay()) {
            return -1;
        }
        // Case is ignored, so "apple" sorts before "Banana" even though a plain compareTo would
        // put the upper-case "B" first.
        return a.getDisplay().compareToIgnoreCase(b.getDisplay());
    };

    /**
     * Upper bound on the number of documents read for one page in findConceptsByQuery, applied
     * even when rows times the supplement scale is larger.
     */
    @Value("${ontoserver.fhir.max.results}")
    private int maxResults;

    /**
     * The SpEL expression splits the comma-separated property into a list. Each entry is a
     * relationship type id that doLookup reports as a top-level property instead of a grouped
     * subproperty.
     */
    @Value("#{'${snomed.never.grouped.ids}'.split(',')}")
    private List<String> neverGroupedIds;

    /**
     * Parses the JSON stored in the fhirDesignations field of concept and supplement documents
     * into designation lists.
     */
    @Autowired
    private Gson gson;

    /**
     * Lets callers set the page cap directly instead of through property injection.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    /**
     * Find concepts by query.
     * 
     * @param is
     *            the IndexSearcher
     * @param vsQuery
     *            the query type set
     * @param params
     *            the query parameters
     * @param expansionProfile
     *            the parameters and settings from the original request (e.g. translations and designation settings)
     * @return the query results
     * @throws OntoserverException
     *             if error occurs
     */
    public Results findConceptsByQuery(@NotNull IndexSearcher is, @NotNull VSQuery vsQuery,
                                       @NotNull QueryParams params, @NotNull ExpansionProfile expansionProfile)
            throws OntoserverException {
        try {
            final Results res = new Results();

            // A row count of zero asks only for the total, which the branch below returns without
            // loading any documents.
            final int rows = params.getRows();
            final int start = params.getStart();
            final Query query = vsQuery.query;

            // Only a hit counter runs here, and no stored fields are read. A null searcher means
            // there is no index, so the total is reported as 0.
            if (rows == 0) {
                if (null != is) {
                    final HitCountCollector col = new HitCountCollector();
                    is.search(query, col);
                    res.setTotalResults(col.getTotalHits());
                } else {
                    res.setTotalResults(0L);
                }
                res.setStart(start);
                res.setData(Collections.emptyList());
                return res;
            }

            // Property types are read from the code system metadata documents only when properties
            // are requested and there is an index. populateProperties later reads
            // expansionProfile.propTypes.
            if (!expansionProfile.properties.isEmpty() && null != is) {
                expansionProfile.propTypes = getMetadata(is, vsQuery);
            }

            if (log.isDebugEnabled()) {
                log.debug("Requested paging with offset = " + start + " and count = " + rows);
            }

            int limit;
            int scale;
            // Supplement documents are hits of the same query, so one concept can use up one extra
            // slot per supplement. The window is widened by that factor. Example: rows 10 and two
            // supplements give scale 3, so up to 30 documents are read, capped by maxResults.
            if (expansionProfile.hasSupplements()) {
                scale = 1 + expansionProfile.supplementCount();
            } else {
                scale = 1;
            }

            try {
                // multiplyExact throws on int overflow instead of wrapping to a negative count,
                // and maxResults is then used as the limit.
                limit = Math.min(multiplyExact(scale, rows), maxResults);
            } catch (ArithmeticException e) {
                limit = maxResults;
            }
            // Number of top documents to collect so that the requested page exists, clamped when
            // start plus limit would pass Integer.MAX_VALUE. Example: start 20 and limit 30 give
            // 50, and topDocs(20, 30) then returns ranks 20 to 49.
            final int hits = (Integer.MAX_VALUE - start < limit) ? Integer.MAX_VALUE : start + limit;

            // The total-hits threshold of Integer.MAX_VALUE makes Lucene count every hit, so
            // totalHits can be reported as exact further down.
            final TopScoreDocCollector collector = TopScoreDocCollector.create(hits, Integer.MAX_VALUE);
            TopDocs tds;
            if (null != is) {
                is.search(query, collector);
                tds = collector.topDocs(start, limit);
            } else {
                // Without an index the page is empty and the exact total is zero, so the rest of
                // the method runs unchanged on no documents.
                tds = new TopDocs(new TotalHits(0, TotalHits.Relation.EQUAL_TO), new ScoreDoc[] {});
            }

            // Keyed by system concatenated with code, and then by code system version. A
            // supplement document can then find the entry for exactly the version it supplements.
            // LinkedHashMap keeps the keys in hit order.
            final Map<String, Map<String, ValueSetExpansionContainsComponent>> groupingMap = new LinkedHashMap<>();

            if (log.isDebugEnabled()) {
                log.debug("Query generated " + tds.totalHits + " results.");
            }

            final ScoreDoc[] scoreDocs = tds.scoreDocs;

            // Higher scoring items are given placement priority - they are placed first in the expansion
            // When the score drops, the preceding run of equally scored items is sorted within the expansion
            // MATCH_COMPARATOR defines the sort order
            List<ValueSetExpansionContainsComponent> data = new ArrayList<>();
            List<Document> supDocs = new ArrayList<>();
            // sortStart is the first index of the current run of equal scores. minScore is the
            // lowest score seen so far, and hits arrive in descending score order. Example: scores
            // 5, 5, 3, 3, 3 start a run at 0. At index 2 the drop to 3 sorts indexes 0 to 1, and
            // the final sort after the loop handles indexes 2 to 4.
            int sortStart = 0;
            float minScore = Float.MAX_VALUE;
            for (final ScoreDoc sd : scoreDocs) {
                assert is != null;
                // Loads the stored fields of the hit. sd.doc is already a top-level document id.
                final Document doc = is.doc(sd.doc);
                final String suppSystem = doc.get("supplementId");
                // Documents with a supplementId field are supplements. They are set aside until
                // every concept hit is in groupingMap, because a supplement may rank above its
                // concept.
                if (null == suppSystem) {
                    float score = sd.score;
                    final ValueSetExpansionContainsComponent c = getContainsForDoc(expansionProfile, doc);
                    int i = data.size();
                    data.add(c);
                    final String system = c.getSystem();
                    final String code = c.getCode();
                    final String key = system + code;
                    if (!groupingMap.containsKey(key)) {
                        groupingMap.put(key, new HashMap<>());
                    }
                    // A second hit with the same system, code and version replaces the earlier one
                    // in the map, but both remain in data.
                    groupingMap.get(key).put(c.getVersion(), c);
                    // A lower score closes the previous run. The entry at index i was just added
                    // and starts the new run, so it is left out of the sorted subList.
                    if (score < minScore) {
                        minScore = score;
                        if (i - sortStart > 1) {
                            data.subList(sortStart, i).sort(MATCH_COMPARATOR);
                        }
                        sortStart = i;
                    }
                } else {
                    supDocs.add(doc);
                }
            }
            // The last run never sees a lower score inside the loop, so it is sorted here.
            if (data.size() - sortStart > 1) {
                data.subList(sortStart, data.size()).sort(MATCH_COMPARATOR);
            }

            for (final Document doc : supDocs) {
                final String suppSystem = doc.get("supplementId");
                final String suppCode = doc.get("shortId");
                final String suppVersion = doc.get("supplementVersion");
                final String key = suppSystem + suppCode;
                // The supplement version selects the concept version to merge into. Without it no
                // match is possible, and the whole request fails.
                if (null == suppVersion) {
                    throw new UnprocessableEntityException(
                            "Supplement must specify a version for the CodeSystem it supplements.");
                }
                // A SNOMED CT supplement code with no concept among the hits is taken as a new
                // expression. Its entry is built from the supplement document itself and appended
                // after the sorted data. Its system and version are overwritten so the lookup
                // below finds it under the supplement version.
                if ("http://snomed.info/sct".equals(suppSystem) && !groupingMap.containsKey(key)) {
                    if (!SnomedUtils.isPostCoordination(suppCode)) {
                        log.error("New code is not a post-coordinated expression " + suppCode);
                    }
                    // Note: This is an expected branch for post coordinated expressions
                    groupingMap.put(key, new HashMap<>());
                    final ValueSetExpansionContainsComponent c = getContainsForDoc(expansionProfile, doc);
                    c.setSystem(suppSystem);

                    // We use the version of the supplement in the new code to match with the supplement
                    c.setVersion(suppVersion);

                    groupingMap.get(key).put(suppVersion, c);
                    data.add(c);
                    log.debug("Supplement added SNOMED post coordinated expression");
                }
                if (groupingMap.containsKey(key)) {
                    // The concept in the code system version the supplement applies to
                    final ValueSetExpansionContainsComponent comp = groupingMap.get(key).get(suppVersion);
                    if (null != comp) {
                        updateContainsForDoc(expansionProfile, doc, comp);
                    }

                } else {
                    log.error("Supplement matched with no corresponding source concept document: " + key);
                }
            }

            // Display text is chosen only after all supplements are merged, so designations added
            // by a supplement can win the locale match.
            for (final ValueSetExpansionContainsComponent comp : data) {
                determineDisplayText(expansionProfile, comp);
            }

            res.setData(data);
            res.setStart(start);
            // The total is set only when Lucene counted it exactly and no supplement hits were on
            // the page, since supplements inflate the hit count. Otherwise Results keeps its own
            // value, and TO_VALUESET writes a total only when that value is not negative.
            if ((!expansionProfile.hasSupplements() || supDocs.isEmpty())
                    && TotalHits.Relation.EQUAL_TO.equals(tds.totalHits.relation)) {
                res.setTotalResults(tds.totalHits.value);
            }
            return res;
        } catch (IOException e) {
            throw new OntoserverException("An IO error occurred while finding concepts by query.", e);
        }
    }

    /**
     * updateContainsForDoc - pulls the inactive flag, designations and requested properties from the doc and stores
     * them in c
     * They may be updates, new entries or duplicate entries in c - not all updates replace existing information
     *
     * @param expansionProfile the parameters and settings from the original request (e.g. translations and designation settings)
     * @param doc              Source document (CodeSystem meta data index type - indicating this is a concept definition)
     * @param c                ValueSet expansion component this will update
     */
    public void updateContainsForDoc(final ExpansionProfile expansionProfile, final Document doc,
                                     final ValueSetExpansionContainsComponent c) {
        // The inactive state is recorded twice: on the entry's inactive element and as a nested
        // "inactive" extension under the expansion profile extension.
        if (SnomedUtils.isInactive(doc)) {
            c.setInactive(true);
            c.addExtension().setUrlElement(ONTO_EXPANSION_PROFILE).addExtension().setUrl("inactive")
                    .setValue(new BooleanType(true));
        }

        // Designations are also loaded when only locales are requested, because
        // determineDisplayText picks the display from them. It removes them again afterwards if
        // they were not asked for.
        if (expansionProfile.includeDesignations || expansionProfile.hasLocales()) {
            final String json = doc.get("fhirDesignations");
            if (null != json) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // designation components rather than plain maps.
                final Type type = new TypeToken<List<ConceptReferenceDesignationComponent>>() {
                }.getType();
                final List<ConceptReferenceDesignationComponent> designations = gson.fromJson(json, type);
                // New designations are appended to the existing ones. A supplement therefore adds
                // to the base concept's designations and never replaces them.
                c.getDesignation().addAll(designations);
            }
        }

        // populateProperties needs expansionProfile.propTypes, which findConceptsByQuery fills
        // before it builds any entry.
        if (!expansionProfile.properties.isEmpty()) {
            populateProperties(expansionProfile, doc, c);
        }
    }

    /**
     * Lookup by URI values.
     * 
     * @param is
     *            The current IndexSearcher
     * @param codeSystemUri
     *            the code system URI
     * @param codeSystemVersion
     *            the code system version
     * @param codeId
     *            the code ID
     * @param properties
     *            the properties to request in the lookup
     * @return the lookup result parameters
     */
    public Parameters doLookup(final IndexSearcher is, String codeSystemUri, String codeSystemVersion, String codeId,
            final List<CodeType> properties) {
        // to avoid having to check for null if none are set
        List<CodeType> nonNullProperties = Objects.requireNonNullElse(properties, Collections.<CodeType>emptyList());

        // Punch out the concept in the main, and its relationships
        Set<String> propertyNames = nonNullProperties.stream()
                .map(PrimitiveType::getValueAsString)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
        // No property parameter at all selects the default set. "*" selects everything, and some
        // outputs below, such as system and definition, appear only for the explicit form.
        boolean defaultAllProperties = nonNullProperties.isEmpty();
        boolean explicitAllProperties = propertyNames.contains("*");
        boolean allProperties = defaultAllProperties || explicitAllProperties;

        try {
            // Each document type gets its own filter-only subquery added as SHOULD, so a hit is
            // any document that matches one of them. That is the metadata document, the concept
            // document and, for SNOMED CT, its relationships. LookupCollector tells them apart.
            final BooleanQuery.Builder builder = new BooleanQuery.Builder();

            final BooleanQuery.Builder metadataBuilder = new BooleanQuery.Builder();
            // Metadata documents use the codeSystemId and codeSystemVersion fields, while concept
            // documents use csId, csVersion and shortId.
            metadataBuilder.add(new BooleanClause(new TermQuery(new Term("codeSystemId", codeSystemUri)),
                    BooleanClause.Occur.FILTER));
            metadataBuilder.add(new BooleanClause(new TermQuery(new Term("codeSystemVersion", codeSystemVersion)),
                    BooleanClause.Occur.FILTER));
            builder.add(metadataBuilder.build(), BooleanClause.Occur.SHOULD);

            final BooleanQuery.Builder codeBuilder = new BooleanQuery.Builder();
            codeBuilder.add(new BooleanClause(new TermQuery(new Term("csId", codeSystemUri)),
                    BooleanClause.Occur.FILTER));
            codeBuilder.add(new BooleanClause(new TermQuery(new Term("csVersion", codeSystemVersion)),
                    BooleanClause.Occur.FILTER));
            codeBuilder
                    .add(new BooleanClause(new TermQuery(new Term("shortId", codeId)), BooleanClause.Occur.FILTER));
            builder.add(codeBuilder.build(), BooleanClause.Occur.SHOULD);

            // Relationship documents are queried only for the SNOMED CT URI and when "*" or a name
            // starting with a digit is requested. Empty names were filtered out above, so
            // charAt(0) cannot fail.
            if ("http://snomed.info/sct".equals(codeSystemUri)) {
                boolean getRelationships = false;
                for (String propName : propertyNames) {
                    if ("*".equals(propName) || Character.isDigit(propName.charAt(0))) {
                        getRelationships = true;
                        break;
                    }
                }
                if (getRelationships) {
                    final BooleanQuery.Builder relationshipBuilder = new BooleanQuery.Builder();
                    // Example: version "V" and code "123" select documents whose id starts with
                    // "V?rel=" and whose relSrcId is "V/id/123".
                    relationshipBuilder.add(new PrefixQuery(new Term("id", codeSystemVersion + "?rel=")),
                            BooleanClause.Occur.FILTER);
                    relationshipBuilder.add(new TermQuery(new Term("relSrcId",
                            codeSystemVersion + "/id/" + codeId)), BooleanClause.Occur.FILTER);
                    builder.add(relationshipBuilder.build(), BooleanClause.Occur.SHOULD);
                }
            }

            final Query query = builder.build();

            if (log.isDebugEnabled()) {
                log.debug("Query to find concept: " + query.toString());
            }

            // The list stays empty when the property was never injected, so the collector can call
            // contains without a null check.
            if (neverGroupedIds == null) {
                neverGroupedIds = Collections.emptyList();
            }

            // After the search the collector holds the concept document, the code system name, the
            // property types and a Parameters that already contains any relationship properties.
            final LookupCollector c = new LookupCollector(is, nonNullProperties, propertyNames, neverGroupedIds);
            is.search(query, c);

            // The concept check comes first, so a missing code is reported as not found even when
            // the metadata document is also absent.
            if (null == c.doc) {
                throw new ResourceNotFoundException("The code " + codeId + " (" + codeSystemUri + ":"
                        + codeSystemVersion + ") was not found.");
            }

            // An empty name passes this check but no name parameter is added for it below.
            if (null == c.name) {
                throw new OntoserverException("Did not find meta data document for code system " + codeSystemUri + " ("
                        + codeSystemVersion + ")");
            }

            final Document theDoc = c.doc;
            // Lookup parameters are appended to the collector's Parameters, so relationship
            // properties come before name, system, version and display in the output.
            final Parameters res = c.props;
            final Map<String, String> propTypes = c.propTypes;

            if (log.isDebugEnabled()) {
                log.debug("Found code system name: " + c.name);
            }
            if (!StringUtils.isEmpty(c.name)) {
                res.addParameter().setName("name").setValue(new StringType(c.name));
            }
            // system is returned only for an explicit "*" or when it is named, while version below
            // is also part of the default set.
            if ((explicitAllProperties || propertyNames.contains("system")) &&
                    !StringUtils.isEmpty(codeSystemUri)) {
                res.addParameter().setName("system").setValue(new StringType(codeSystemUri));
            }
            if ((allProperties || propertyNames.contains("version")) &&
                    !StringUtils.isEmpty(codeSystemVersion)) {
                res.addParameter().setName("version").setValue(new StringType(codeSystemVersion));
            }

            // The display is added whenever the concept has one, whatever properties were
            // requested.
            final String preferredTerm = theDoc.get("display");
            if (!StringUtils.isEmpty(preferredTerm)) {
                if (log.isDebugEnabled()) {
                    log.debug("Concept has preferred term: " + preferredTerm);
                }
                res.addParameter().setName("display").setValue(new StringType(preferredTerm));
            }

            // Only an inactive concept gets an inactive property. Active concepts report nothing
            // rather than false.
            if ((allProperties || propertyNames.contains("inactive")) &&
                    SnomedUtils.isInactive(theDoc)) {
                Parameters.ParametersParameterComponent param = res.addParameter();
                param.setName("property");
                param.addPart().setName("code").setValue(new CodeType("inactive"));
                param.addPart().setName("valueBoolean").setValue(new BooleanType(true));
            }

            // definition is added only for an explicit "*". Removing it from propertyNames keeps
            // the generic loop at the end from adding it a second time.
            if (explicitAllProperties) {
                populateCustomProperty(theDoc, res, "definition", org.hl7.fhir.r4.model.CodeSystem.PropertyType.STRING.toCode());
                propertyNames.remove("definition");
            }

            // Removing parent and child after they are added here keeps the generic loop from
            // adding them again.
            if (allProperties || propertyNames.contains("parent")) {
                populateParentProperties(theDoc, res);
                propertyNames.remove("parent");
            }

            if (allProperties || propertyNames.contains("child")) {
                populateChildProperties(theDoc, res);
                propertyNames.remove("child");
            }

            // These three properties belong to the default set, each with a fixed type. They are
            // removed so the generic loop does not repeat them.
            if (allProperties) {
                populateCustomProperty(theDoc, res, "sufficientlyDefined", org.hl7.fhir.r4.model.CodeSystem.PropertyType.BOOLEAN.toCode());
                propertyNames.remove("sufficientlyDefined");

                populateCustomProperty(theDoc, res, "effectiveTime", org.hl7.fhir.r4.model.CodeSystem.PropertyType.STRING.toCode());
                propertyNames.remove("effectiveTime");

                populateCustomProperty(theDoc, res, "moduleId", org.hl7.fhir.r4.model.CodeSystem.PropertyType.CODE.toCode());
                propertyNames.remove("moduleId");
            }

            if (allProperties || propertyNames.contains("designation")) {
                populateDesignations(theDoc, res, Collections.emptySet());
            } else {
                // Without "designation", property names of the form "lang.xx" select designation
                // languages. The match ignores case and the dot matches any character, so
                // "lang.fr" and "LANG-fr" both select "fr".
                Set<String> langDesignations = new HashSet<>();
                for (CodeType prop : nonNullProperties) {
                    Matcher m = Pattern.compile("lang.(.*)", Pattern.CASE_INSENSITIVE)
                            .matcher(prop.getValue());
                    if (m.matches()) {
                        langDesignations.add(m.group(1));
                    }
                }
                if (!langDesignations.isEmpty()) {
                    populateDesignations(theDoc, res, langDesignations);
                }
            }

            // The generic loop is skipped only for the default set. With "*", propertyNames also
            // holds every prop_ name the collector added from the metadata document. Names without
            // a known type, including relationship ids, are only logged at trace level.
            if (explicitAllProperties || !defaultAllProperties) {
                for (String prop : propertyNames) {
                    if (propTypes.containsKey(prop)) {
                        populateCustomProperty(theDoc, res, prop, propTypes.get(prop));
                    } else if (log.isTraceEnabled()) {
                        log.trace("Unrecognised property requested: " + prop + " in lookup");
                    }
                }
            }
            return res;
        } catch (IOException e) {
            throw new OntoserverException("A IO error occurred while accessing the index during lookup.", e);
        }
    }

    /**
     * Collects, for a code lookup, the code system metadata document (name and property types), the concept
     * document and, for SNOMED CT, the requested relationships of the concept as properties. Relationships whose
     * type is in the never-grouped list become top-level properties; the others become subproperties, grouped by
     * their relationship group.
     */
    private static class LookupCollector extends SimpleCollector {
        private final IndexSearcher is;
        private final List<CodeType> properties;
        private final Set<String> propertyNames;
        private final List<String> neverGroupedIds;
        /**
         * True when "*" or the property name 246061005 is requested, and then every relationship
         * type of the concept is reported.
         */
        private final boolean allRels;
        /**
         * Maps a non-zero relationship group to its property parameter, so relationships in the
         * same group become subproperties of one property.
         */
        private final Map<String, ParametersParameterComponent> subprop = new HashMap<>();
        /**
         * Offset of the current index segment, needed because collect receives segment-relative
         * document ids.
         */
        private int docBase;

        /**
         * Results read by doLookup after the search. name and doc stay null when no metadata or
         * concept document matched.
         */
        public String name;
        public Document doc;
        public Parameters props = new Parameters();
        public Map<String, String> propTypes = new HashMap<>();

        LookupCollector(IndexSearcher is, List<CodeType> properties, Set<String> propertyNames,
                List<String> neverGroupedIds) {
            this.is = is;
            this.properties = properties;
            this.propertyNames = propertyNames;
            this.neverGroupedIds = neverGroupedIds;
            this.allRels = (propertyNames.contains("246061005") || propertyNames.contains("*"));
        }

        @Override
        public ScoreMode scoreMode() {
            // Scores are not needed and every match must be seen, so Lucene can skip scoring.
            return ScoreMode.COMPLETE_NO_SCORES;
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) {
            docBase = context.docBase;
        }

        @Override
        public void collect(int docId) throws IOException {
            // Adding docBase turns the segment-relative id into the top-level id that
            // IndexSearcher.doc expects.
            Document doc = is.doc(docId + docBase);
            // A codeSystemName field marks the metadata document, a shortId field the concept
            // document, and anything else is taken as a relationship document.
            String name = doc.get("codeSystemName");
            if (name != null) {
                this.name = name;
                if (!properties.isEmpty()) {
                    // With "*", every prop_ field of the metadata document is decoded. Its name is
                    // also added to propertyNames, a set shared with doLookup, which later loops
                    // over those names to add the properties.
                    if (propertyNames.contains("*")) {
                        doc.getFields().forEach(fld -> {
                            String fldName = fld.name();
                            if (fldName.startsWith("prop_")) {
                                String type = doc.get(fldName);
                                if (type != null) {
                                    String propName = decodeFieldName("prop_", fldName);
                                    propertyNames.add(propName);
                                    propTypes.put(propName, type);
                                }
                            }
                        });
                    } else {
                        // Otherwise only the requested names are looked up, using the same field
                        // name encoding the indexer used. Names without a prop_ field get no type.
                        for (CodeType prop : properties) {
                            String propName = prop.getValue();
                            String type = doc.get(encodeFieldName("prop_", propName));
                            if (type != null) {
                                propTypes.put(propName, type);
                            }
                        }
                    }
                }
            } else if (doc.get("shortId") != null) {
                this.doc = doc;
            } else {
                // The relationship type is the last path segment of the stored relTypeId. Example:
                // "a/b/123" gives "123".
                String rel = doc.getBinaryValue("relTypeId").utf8ToString();
                rel = rel.substring(rel.lastIndexOf('/') + 1);
                if (!allRels && !propertyNames.contains(rel)) {
                    return;
                }
                org.hl7.fhir.r4.model.Type tgt;
                String tgtType;
                // The target is a code taken from the last segment of relTgtId when present,
                // otherwise a decimal from relTgtNumericValue, otherwise a string. A document with
                // none of them stops the search with an exception.
                BytesRef val = doc.getBinaryValue("relTgtId");
                if (null != val) {
                    String str = val.utf8ToString();
                    tgt = new CodeType(str.substring(str.lastIndexOf('/') + 1));
                    tgtType = "valueCode";
                } else {
                    String str = doc.get("relTgtNumericValue");
                    if (null != str) {
                        tgt = new DecimalType(str);
                        tgtType = "valueDecimal";
                    } else {
                        val = doc.getBinaryValue("relTgtStringValue");
                        if (val == null) {
                            throw new OntoserverException(
                                    "Missing stored target value in indexed Relationship document");
                        }
                        tgt = new StringType(val.utf8ToString());
                        tgtType = "valueString";
                    }
                }
                String grp = doc.getBinaryValue("relGroup").utf8ToString();
                ParametersParameterComponent property;
                // Never-grouped types become a top-level property whose parts are the code and the
                // value directly.
                if (neverGroupedIds.contains(rel)) {
                    property = props.addParameter().setName("property");
                    setProperty(property, rel, tgt, tgtType, null);
                } else {
                    // Each relationship in a non-zero group becomes a subproperty part of that
                    // group's shared property. Group "0" gets a new property for every
                    // relationship. Example: two relationships in group "1" give one property with
                    // two subproperties, and two in group "0" give two properties.
                    if (!"0".equals(grp)) {
                        if (subprop.containsKey(grp)) {
                            property = subprop.get(grp);
                        } else {
                            property = props.addParameter().setName("property");
                            subprop.put(grp, property);
                        }
                    } else {
                        property = props.addParameter().setName("property");
                    }
                    ParametersParameterComponent subproperty = property.addPart().setName("subproperty");
                    setProperty(subproperty, rel, tgt, tgtType, null);
                }
            }
        }

        /**
         * Adds the code part, the value part named after its type (such as valueCode), and a
         * description part only when a display is given. Every call here passes null.
         */
        protected void setProperty(final ParametersParameterComponent property, final String rel,
                final org.hl7.fhir.r4.model.Type tgt, final String tgtType, final String display) {
            property.addPart().setName("code").setValue(new CodeType(rel));
            property.addPart().setName(tgtType).setValue(tgt);
            if (null != display) {
                property.addPart().setName("description").setValue(new StringType(display));
            }
        }

    }

    /**
     * Builds the negative result for a code that is not in the code system: result false and a
     * message naming the code and the system.
     */
    public Parameters noCodeResult(final String codeString, final String systemString, final String versionString) {
        Parameters out = new Parameters();
        out.addParameter().setName("result").setValue(new BooleanType(false));
        // The version adds a suffix inside the closing quote. Example: code "X", system "S" and
        // version "1" end the message with "'S' as of '1'".
        String messageSuffix = versionString == null ? "'" : "' as of '" + versionString + "'";
        String message = "The specified code '" + codeString
                + "' is not known to belong to the specified code system '" + systemString +
                messageSuffix;
        out.addParameter().setName("message").setValue(new StringType(message));
        return out;
    }

    public static final ExpansionResultsProcessor<ValueSet> TO_VALUESET = (vs, res, versionedCodeSystems,
            expansionProfile) -> {
        ValueSet expanded;
        if (expansionProfile.includeDefinition == null) {
            // strip everything except some metadata
            expanded = new ValueSet();
            if (vs.hasMeta()) {
                expanded.setMeta(vs.getMeta());
            }
            if (vs.hasUrl()) {
                expanded.setUrl(vs.getUrl());
            }
            if (vs.hasIdentifier()) {
                expanded.setIdentifier(vs.getIdentifier());
            }
            if (vs.hasVersion()) {
                expanded.setVersion(vs.getVersion());
            }
            if (vs.hasName()) {
                expanded.setName(vs.getName());
            }
            if (vs.hasTitle()) {
                expanded.setTitle(vs.getTitle());
            }
            if (vs.hasStatus()) {
                expanded.setStatus(vs.getStatus());
            }
            if (vs.hasExperimental()) {
                expanded.setExperimental(vs.getExperimental());
            }
            if (vs.hasCopyright()) {
                expanded.setCopyright(vs.getCopyright());
            }
        } else {
            if (expansionProfile.includeDefinition) {
                // return the ValueSet definition as is
                expanded = vs.copy();
            } else {
                // only return the ValueSet status and copyright
                expanded = new ValueSet();
                if (vs.hasStatus()) {
                    expanded.setStatus(vs.getStatus());
                }
                if (vs.hasCopyright()) {
                    expanded.setCopyright(vs.getCopyright());
                }
            }
        }
        // An expansion whose source had no status gets the default status.
        if (!expanded.hasStatus()) {
            expanded.setStatus(PublicationStatus.UNKNOWN);
        }
        // A missing language is taken from the language code of the profile's vsLanguage locale.
        if (!expanded.hasLanguage()) {
            expanded.setLanguage(expansionProfile.vsLanguage.getLanguage());
        }
        // codeMap holds the compose concepts that can override results, through their own display
        // or designations. With no filter, orderedCodes records every enumerated code in compose
        // order, and its slots are filled with result entries below.
        final Map<String, ConceptReferenceComponent> codeMap = new HashMap<>();
        final LinkedHashMap<String, ValueSetExpansionContainsComponent> orderedCodes = new LinkedHashMap<>();
        boolean noFilter = isEmpty(expansionProfile.filter);
        for (ValueSet.ConceptSetComponent inc : vs.getCompose().getInclude()) {
            for (ConceptReferenceComponent concept : inc.getConcept()) {
                String code = concept.getCode();
                if (noFilter) {
                    orderedCodes.put(code, null);
                }
                // A concept with neither display nor designation has nothing to override, but it
                // still keeps its place in orderedCodes.
                if (!concept.hasDisplay() && !concept.hasDesignation()) {
                    continue;
                }
                codeMap.put(concept.getCode(), concept);
            }
        }

        ValueSetExpansionComponent vsec = expanded.getExpansion();
        // Each expansion gets a fresh timestamp and a random identifier, even for identical
        // requests.
        vsec.setTimestamp(new Date());
        vsec.setIdentifier(UUID.randomUUID().toString());
        // A negative total means it is unknown, so no total is written. The long value is narrowed
        // to int.
        if (res.getTotalResults() >= 0) {
            vsec.setTotal((int) res.getTotalResults());
        }

        // Only the valueset-unclosed extensions of the source expansion are carried over.
        if (vs.hasExpansion() && vs.getExpansion().hasExtension()) {
            vsec.setExtension(vs.getExpansion().getExtensionsByUrl(
                    "http://hl7.org/fhir/StructureDefinition/valueset-unclosed"));
        }
        // Entry versions are kept only when more than one code system version took part, because
        // otherwise the single version parameter already says it.
        boolean includeCodeVersions = versionedCodeSystems.size() > 1;

        List<ValueSetExpansionContainsComponent> contains = new ArrayList<>();
        for (ValueSetExpansionContainsComponent coding : res.getData()) {
            // Entries are copied, so changing the version or display does not alter the Results
            // data.
            ValueSetExpansionContainsComponent vsecc = coding.copy();
            if (!includeCodeVersions) {
                vsecc.setVersion(null);
            }
            String code = vsecc.getCode();
            if (codeMap.containsKey(code)) {
                ConceptReferenceComponent crc = codeMap.get(code);
                if (crc.hasDisplay()) {
                    vsecc.setDisplay(crc.getDisplay());
                }
                if (expansionProfile.includeDesignations && crc.hasDesignation()) {
                    vsecc.getDesignation().addAll(crc.getDesignation());
                }
            }
            // Results whose code was enumerated fill their compose-order slot, and the rest follow
            // in result order. Example: compose lists B then A and results are A, C, B, which
            // gives contains B, A, C.
            if (noFilter && orderedCodes.containsKey(code)) {
                orderedCodes.put(code, vsecc);
            } else {
                contains.add(vsecc);
            }
        }
        if (noFilter && !orderedCodes.isEmpty()) {
            // Enumerated codes absent from this page of results still hold null and are dropped.
            orderedCodes.values().stream().filter(Objects::nonNull).forEach(vsec::addContains);
        }
        vsec.getContains().addAll(contains);
        // Add all code systems whose version was used in the query to the response

        Set<UriType> codeSystems = new HashSet<>();
        for (CodeSystemReference versionedCodeSystem : versionedCodeSystems) {
            ValueSetExpansionParameterComponent param = vsec.addParameter();
            param.setName("version");
            try {
                // The URL and version are combined into one canonical value. A formatting error
                // aborts the whole expansion.
                CanonicalUri canonical = new CanonicalUri(versionedCodeSystem.getUrl(),
                        versionedCodeSystem.getVersion());
                UriType uriType = new UriType(canonical.getCanonical());
                param.setValue(uriType);
                codeSystems.add(uriType);
            } catch (FHIRFormatError e) {
                throw new OntoserverException("There was an encoding issue" +
                        " while transforming the results of a value set expansion", e);
            }
        }
        if (expansionProfile.displayLanguage != null) {
            ValueSetExpansionParameterComponent param = vsec.addParameter();
            param.setName("displayLanguage");
            param.setValue(new CodeType(expansionProfile.displayLanguage));
        }
        // Add supplements that are in effect and apply to any of the used code systems
        if (expansionProfile.hasSupplements()) {
            var supplementMap = expansionProfile.getSupplementMap();
            for (var entry : supplementMap.entrySet()) {
                CanonicalUri baseCanonical = entry.getKey();
                for (CanonicalUri supplementCanonical : entry.getValue()) {
                    UriType uriType = supplementCanonical.getUriType();
                    // equalsDeep compares the canonicals by content. A matching supplement is
                    // reported under a parameter named after the base canonical with "#supplement"
                    // appended.
                    if (codeSystems.stream().anyMatch(uriType::equalsDeep)) {
                        vsec.addParameter().setName(baseCanonical + "#supplement").setValue(uriType);
                    } else {
                        log.debug("A supplement for " + baseCanonical + " was not used (version mismatch?) "
                                + supplementCanonical);
                    }
                }
            }
        }
        // Paging and filter request values are echoed as expansion parameters, and the offset is
        // also set on the expansion itself.
        if (expansionProfile.count != null) {
            ValueSetExpansionParameterComponent param = vsec.addParameter();
            param.setName("count");
            param.setValue(new IntegerType(expansionProfile.count));
        }
        if (expansionProfile.offset != null) {
            vsec.setOffset(expansionProfile.offset);
            ValueSetExpansionParameterComponent param = vsec.addParameter();
            param.setName("offset");
            param.setValue(new IntegerType(expansionProfile.offset));
        }
        if (expansionProfile.filter != null) {
            ValueSetExpansionParameterComponent param = vsec.addParameter();
            param.setName("filter");
            param.setValue(new StringType(expansionProfile.filter));
        }
        return expanded;
    };

    /**
     * Builds one SHOULD filter per referenced code system version, so the search returns every
     * matching metadata document. With no references the BooleanQuery has no clauses and matches
     * nothing, leaving the map empty.
     */
    private Map<String, String> getMetadata(IndexSearcher is, @NotNull VSQuery vsQuery) throws IOException {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        for (CodeSystemReference cs : vsQuery.codeSystemReferences) {
            final BooleanQuery.Builder metadataBuilder = new BooleanQuery.Builder();
            metadataBuilder.add(new BooleanClause(new TermQuery(new Term("codeSystemId", cs.getUrl())),
                    BooleanClause.Occur.FILTER));
            metadataBuilder.add(
                    new BooleanClause(new TermQuery(new Term("codeSystemVersion", cs.getVersion())),
                            BooleanClause.Occur.FILTER));
            builder.add(metadataBuilder.build(), BooleanClause.Occur.SHOULD);
        }
        final Map<String, String> propTypes = new HashMap<>();
        is.search(builder.build(), new SimpleCollector() {
            private int docBase;

            @Override
            public ScoreMode scoreMode() {
                return ScoreMode.COMPLETE_NO_SCORES;
            }

            @Override
            protected void doSetNextReader(LeafReaderContext context) {
                docBase = context.docBase;
            }

            @Override
            public void collect(int docId) throws IOException {
                Document doc = is.doc(docId + docBase);
                // All prop_ fields from all matched metadata documents are merged into one map.
                // For a property declared with different types, the type of the last document
                // collected wins and a warning is logged.
                doc.getFields().forEach(fld -> {
                    String fldName = fld.name();
                    if (fldName.startsWith("prop_")) {
                        String type = doc.get(fldName);
                        if (type != null) {
                            String propName = decodeFieldName("prop_", fldName);
                            String oldType = propTypes.put(propName, type);
                            if (null != oldType && !oldType.equals(type)) {
                                log.warn("Conflicting types for property " + propName);
                            }
                        }
                    }
                });
            }
        });
        return propTypes;
    }

    /**
     * Expansion Result for ValueSet.expansion
     * 
     * @param expansionProfile
     *            the expansion parameters
     * @param doc
     *            the document to be expanded.
     * @return the expansion
     */
    private ValueSetExpansionContainsComponent getContainsForDoc(ExpansionProfile expansionProfile, final Document doc) {
        final ValueSetExpansionContainsComponent c = new ValueSetExpansionContainsComponent();

        // Concept documents store the code system in csId and csVersion. For supplement-built
        // entries the caller overwrites system and version afterwards.
        String codeSystemId = doc.get("csId");
        c.setSystem(codeSystemId);
        c.setVersion(doc.get("csVersion"));
        c.setCode(doc.get("shortId"));
        String display = doc.get("display");
        // An empty display is left unset so MATCH_COMPARATOR and determineDisplayText treat the
        // entry as having no display.
        if (!StringUtils.isEmpty(display)) {
            c.setDisplay(display);
        }
        // Inactive state, designations and properties are applied through the same path that
        // merges supplement documents.
        updateContainsForDoc(expansionProfile, doc, c);
        return c;
    }

    /**
     * Add the designations stored in a concept document to the lookup parameters.
     * 
     * @param doc
     *            the Document
     * @param res
     *            the {@link Parameters} the designations are added to
     * @param languages
     *            the languages to restrict the designations to; all are added if empty
     */
    private void populateDesignations(Document doc, Parameters res, Set<String> languages) {
        String json = doc.get("fhirDesignations");
        if (null != json) {
            final Type type = new TypeToken<List<ConceptDefinitionDesignationComponent>>() {
            }.getType();
            final List<ConceptDefinitionDesignationComponent> designations = gson.fromJson(json, type);
            // Sorting by value makes the order of the designation parameters independent of the
            // stored JSON order.
            designations.sort(Comparator.comparing(ConceptDefinitionDesignationComponent::getValue));

            for (ConceptDefinitionDesignationComponent designation : designations) {
                // A null or empty set means all languages. With a filter, designations without a
                // language are skipped, because the set holds no null.
                if (null != languages && !languages.isEmpty()
                        && !languages.contains(designation.getLanguage())) {
                    continue;
                }
                ParametersParameterComponent param = res.addParameter();
                param.setName("designation");
                // Each part is added only when the designation has it, so a parameter may lack
                // language, use or value.
                if (designation.hasLanguage()) {
                    ParametersParameterComponent part = param.addPart();
                    part.setName("language");
                    part.setValue(new CodeType(designation.getLanguage()));
                }
                if (designation.hasUse()) {
                    ParametersParameterComponent part = param.addPart();
                    part.setName("use");
                    part.setValue(designation.getUse());
                }
                if (designation.hasValue()) {
                    ParametersParameterComponent part = param.addPart();
                    part.setName("value");
                    part.setValue(new StringType(designation.getValue()));
                }
            }
        }
    }

    /**
     * Get the properties of a {@link Document} and add it to {@link ValueSetExpansionContainsComponent}.
     * 
     * @param expansionProfile
     *            the requested properties and their types
     * @param doc
     *            with the relevant fields of a FHIR concept
     * @param c
     *            where it will be stored
     */
    private void populateProperties(ExpansionProfile expansionProfile, final Document doc,
            final ValueSetExpansionContainsComponent c) {
        final Set<String> propertyNames = expansionProfile.properties.stream()
                .map(PrimitiveType::asStringValue).collect(Collectors.toSet());
        // remove both reports whether "*" was requested and drops it, so "*" is not looked up as a
        // property name itself.
        boolean allProperties = propertyNames.remove("*");
        if (allProperties) {
            doc.getFields().stream().forEach(fld -> {
                // Fields ending in " system" hold the systems of Coding properties and are read
                // together with their value field, not as properties of their own.
                if (fld.name().startsWith("prop_") && !fld.name().endsWith(" system")) {
                    propertyNames.add(decodeFieldName("prop_", fld.name()));
                }
            });
        }

        // Unlike lookup, the expansion reports inactive with true or false.
        if (allProperties || propertyNames.contains("inactive")) {
            Extension x = c.addExtension().setUrl(v5PropertyExtension);
            x.addExtension("code", new CodeType("inactive"));
            x.addExtension("value_x_", new BooleanType(isInactive(doc)));
        }
        if (allProperties || propertyNames.contains("parent")) {
            populateParentProperties(doc, c);
        }
        if (allProperties || propertyNames.contains("child")) {
            populateChildProperties(doc, c);
        }

        // The three fixed properties are removed before they are added, so the loop below does not
        // add them a second time.
        if (allProperties) {
            propertyNames.remove("sufficientlyDefined");
            propertyNames.remove("effectiveTime");
            propertyNames.remove("moduleId");

            populateCustomProperty(doc, c, "sufficientlyDefined", org.hl7.fhir.r4.model.CodeSystem.PropertyType.BOOLEAN.toCode());
            populateCustomProperty(doc, c, "effectiveTime", org.hl7.fhir.r4.model.CodeSystem.PropertyType.STRING.toCode());
            populateCustomProperty(doc, c, "moduleId", org.hl7.fhir.r4.model.CodeSystem.PropertyType.CODE.toCode());
        }
        for (String prop : propertyNames) {
            // A name with no known type gets null here, and populateCustomProperty then falls back
            // to string with a warning.
            populateCustomProperty(doc, c, prop, expansionProfile.propTypes.get(prop));
        }
    }

    /**
     * Get parent concepts from a concept document and add it to {@link ValueSetExpansionContainsComponent}
     * 
     * @param doc
     *            with the relevant fields of a FHIR concept
     * @param c
     *            where it will be stored
     */
    private void populateParentProperties(final Document doc, final ValueSetExpansionContainsComponent c) {
        // Lucene returns an empty array when the field is absent, so a concept without parents
        // gets no extension.
        String[] parents = doc.getValues("directParents");
        for (String parent : parents) {
            Extension x = c.addExtension().setUrl(v5PropertyExtension);
            x.addExtension("code", new CodeType("parent"));
            x.addExtension("value_x_", new CodeType(parent));
        }
    }

    /**
     * Get parent concepts from a concept document and add it to {@link Parameters}
     * 
     * @param doc
     *            with the relevant fields of a FHIR concept
     * @param res
     *            where it will be stored
     */
    private void populateParentProperties(final Document doc, Parameters res) {
        // Lookup output names the value part "value" and holds it as a code, one property
        // parameter per parent.
        String[] parents = doc.getValues("directParents");
        for (String parent : parents) {
            ParametersParameterComponent param = res.addParameter();
            param.setName("property");
            param.addPart().setName("code").setValue(new CodeType("parent"));
            param.addPart().setName("value").setValue(new CodeType(parent));
        }
    }

    /**
     * Get child concepts from the concept document and add it to
     * {@link ValueSetExpansionContainsComponent}
     * 
     * @param doc
     *            with the relevant fields of a FHIR concept
     * @param c
     *            where it will be stored
     */
    private void populateChildProperties(final Document doc, final ValueSetExpansionContainsComponent c) {
        // One extension per directChildren value, shaped like the parent extensions but with code
        // "child".
        String[] children = doc.getValues("directChildren");
        for (String child : children) {
            Extension x = c.addExtension().setUrl(v5PropertyExtension);
            x.addExtension("code", new CodeType("child"));
            x.addExtension("value_x_", new CodeType(child));
        }
    }

    /**
     * Get child concepts from the concept document and add it to {@link Parameters}.
     * 
     * @param doc
     *            with the relevant fields of a FHIR concept
     * @param res
     *            where it will be stored
     */
    private void populateChildProperties(final Document doc, Parameters res) {
        // One property parameter per child, matching the parent form used for lookup.
        String[] children = doc.getValues("directChildren");
        for (String child : children) {
            ParametersParameterComponent param = res.addParameter();
            param.setName("property");
            param.addPart().setName("code").setValue(new CodeType("child"));
            param.addPart().setName("value").setValue(new CodeType(child));
        }
    }

    /**
     * Get the properties of a {@link Document} and added it to {@link ValueSetExpansionContainsComponent}
     * as the expected extension.
     * Note: Properties ending in " system" hold the systems of Coding properties and are skipped.
     * 
     * @param doc
     *            the concept document holding the property values
     * @param c
     *            the ValueSet expansion candidate where the property will be saved as an extension
     * @param propName
     *            the name of the property
     * @param propType
     *            the type of the property; 'string' is used if unknown
     */
    private void populateCustomProperty(final Document doc, final ValueSetExpansionContainsComponent c,
            final String propName, final String propType) {
        // shortstop - skip properties ending in ' system'
        if (propName.endsWith(" system")) {
            return;
        }

        // Values come from the encoded prop_ field. For Coding, the parallel " system" field
        // supplies one system per value, paired by position.
        final String[] propValues = doc.getValues(encodeFieldName("prop_", propName));
        String[] codingSystems = null;
        if ("Coding".equals(propType)) {
            codingSystems = doc.getValues(encodeFieldName("prop_", propName + " system"));
        }
        final String finalPropType;
        if (null == propType) {
            log.warn("Unknown type for " + propName + ", defaulting to 'string'");
            finalPropType = "string";
        } else {
            finalPropType = propType;
        }
        // i counts only non-empty values, so the n-th non-empty value is paired with the n-th
        // system. Example: values "a" and "b" with systems "s1" and "s2" give Coding(s1, a) and
        // Coding(s2, b).
        int i = 0;
        for (final String propValue : propValues) {
            if (!StringUtils.isEmpty(propValue)) {
                org.hl7.fhir.r4.model.Type value;
                // Each type name selects the FHIR type whose constructor parses the stored string.
                // Example: type "integer" and value "12" give IntegerType 12. An unknown type name
                // fails the whole request.
                switch (finalPropType) {
                    case "string":
                        value = new StringType(propValue);
                        break;
                    case "integer":
                        value = new IntegerType(propValue);
                        break;
                    case "decimal":
                        value = new DecimalType(propValue);
                        break;
                    case "code":
                        value = new CodeType(propValue);
                        break;
                    case "boolean":
                        value = new BooleanType(propValue);
                        break;
                    case "dateTime":
                        value = new DateTimeType(propValue);
                        break;
                    case "Coding":
                        value = new Coding(codingSystems[i], propValue, null);
                        break;
                    default:
                        throw new UnprocessableEntityException("Lookup property " + propName +
                                " has unsupported type " + finalPropType);
                }
                i++;
                Extension x = c.addExtension().setUrl(v5PropertyExtension);
                x.addExtension("code", new CodeType(propName));
                x.addExtension("value_x_", value);
            }
        }
    }

    /**
     * Add a property to the lookup parameters.
     * 
     * @param doc
     *            the concept document holding the property values
     * @param res
     *            the Parameters which the property will be saved in
     * @param propName
     *            the name of the property to add
     * @param propType
     *            the type of the property
     */
    private void populateCustomProperty(final Document doc, final Parameters res,
            final String propName, final String propType) {
        // Unlike the expansion variant, this one neither skips names ending in " system" nor
        // defaults a missing type. Callers pass types from the metadata document or fixed ones.
        final String[] propValues = doc.getValues(encodeFieldName("prop_", propName));
        String[] codingSystems = null;
        if ("Coding".equals(propType)) {
            codingSystems = doc.getValues(encodeFieldName("prop_", propName + " system"));
        }
        int i = 0;
        for (String propValue : propValues) {
            if (!StringUtils.isEmpty(propValue)) {
                ParametersParameterComponent param = res.addParameter();
                param.setName("property");
                // The code part comes first, then one value part whose name follows the type
                // (valueString, valueInteger and so on), except code values, which use "value".
                param.addPart().setName("code").setValue(new CodeType(propName));
                switch (propType) {
                    case "string": {
                        param.addPart().setName("valueString").setValue(new StringType(propValue));
                        break;
                    }
                    case "integer": {
                        param.addPart().setName("valueInteger").setValue(new IntegerType(propValue));
                        break;
                    }
                    case "decimal": {
                        param.addPart().setName("valueDecimal").setValue(new DecimalType(propValue));
                        break;
                    }
                    case "code": {
                        param.addPart().setName("value").setValue(new CodeType(propValue));
                        break;
                    }
                    case "boolean": {
                        param.addPart().setName("valueBoolean").setValue(new BooleanType(propValue));
                        break;
                    }
                    case "dateTime": {
                        param.addPart().setName("valueDateTime").setValue(new DateTimeType(propValue));
                        break;
                    }
                    case "Coding": {
                        Coding coding = new Coding(codingSystems[i], propValue, null);
                        param.addPart().setName("valueCoding").setValue(coding);
                        break;
                    }
                    default:
                        throw new UnprocessableEntityException("Lookup property " + propName +
                                " has unsupported type " + propType);
                }
                i++;
            }
        }
    }

    private void determineDisplayText(ExpansionProfile expansionProfile, ValueSetExpansionContainsComponent c) {
        // when display locales are requested, use the display designation that best matches them
        if (expansionProfile.hasLocales()) {
            // Candidates are designations with display use and a language. Their languages, plus
            // the value set language, form the locales the profile chooses from.
            List<ConceptReferenceDesignationComponent> designations = getDisplayDesignations(c.getDesignation());
            Collection<Locale> locales = getLocales(designations);
            if (expansionProfile.vsLanguage != null) {
                locales.add(expansionProfile.vsLanguage);
            }
            Locale bestMatch = expansionProfile.bestMatch(locales);
            if (null != bestMatch) {
                // The first candidate whose language equals the best match's language tag becomes
                // the display. If the best match is only the value set language and no candidate
                // has it, the display is unchanged.
                String bestLanguage = bestMatch.toLanguageTag();
                designations.stream()
                        .filter((d -> bestLanguage.equals(d.getLanguage()))).findFirst()
                        .ifPresent(d -> c.setDisplay(d.getValue()));
            }
        }
        // Designations loaded only to choose a display are removed here when they were not
        // requested.
        if (!expansionProfile.includeDesignations) {
            c.setDesignation(new ArrayList<>());
        }
    }

    private List<ConceptReferenceDesignationComponent> getDisplayDesignations(
            List<ConceptReferenceDesignationComponent> designations) {
        return designations.stream().filter(d -> isDisplayDesignation(d) && d.hasLanguage())
                .collect(Collectors.toList());
    }

    private Collection<Locale> getLocales(List<ConceptReferenceDesignationComponent> designations) {
        // Converted into a set, so a language shared by several designations appears once among
        // the candidate locales.
        return designations.stream().map(d -> Locale.forLanguageTag(d.getLanguage())).collect(Collectors.toSet());
    }

    private boolean isDisplayDesignation(ConceptReferenceDesignationComponent d) {
        // A designation counts as a display only when its use code is "display" in the
        // designation-usage code system. Without a use it never counts.
        if (d.hasUse()) {
            Coding use = d.getUse();
            return "display".equals(use.getCode()) && "http://terminology.hl7.org/CodeSystem/designation-usage"
                    .equals(use.getSystem());
        }
        return false;
    }
}
