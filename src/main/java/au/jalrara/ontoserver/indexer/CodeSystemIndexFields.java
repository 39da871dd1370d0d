/*
 * Lucene field names for code system concept documents, extending the metadata field names it
 * inherits.
 */
package au.jalrara.ontoserver.indexer;

public class CodeSystemIndexFields extends MetaDataIndexFields {
    public static final String CODE_SYSTEM_ID = "csId";
    public static final String CODE_SYSTEM_VERSION = "csVersion";
    public static final String ACTIVE = "active";

    /* component ids */
    public static final String ID = "id";
    public static final String SHORT_ID = "shortId";
    public static final String CONCEPT_ID = "longId";

    /* supplement ids */
    public static final String SUPPLEMENT_SYSTEM_ID = "supplementId";
    public static final String SUPPLEMENT_SYSTEM_VERSION = "supplementVersion";

    /**
     * Read on matching designation documents by ConceptPrefixQuery's join; its values are compared
     * with the ID field of concept documents.
     */
    public static final String CONCEPT_REF = "idRef";

    public static final String SHORT_DIRECT_PARENTS = "directParents";
    public static final String DIRECT_PARENTS = "directParentsV";
    public static final String ALL_PARENTS = "allParentsV";
    public static final String SHORT_ALL_PARENTS = "allParents";
    public static final String SHORT_DIRECT_CHILDREN = "directChildren";

    public static final String PREFIX_TERMS = "prefixTerms";

    /**
     * AutomapSpellSuggester reads its vocabulary from this field and reuses the name for its own
     * token index.
     */
    public static final String DISPLAY = "display";
    public static final String SYNONYM = "synonym";
    
    public static final String DESIGNATIONS = "fhirDesignations";
    
    public static final String PROPERTY_PREFIX = "prop_";
    public static final String FILTER_PREFIX = "filter_";
}
