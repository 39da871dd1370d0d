package au.jalrara.ontoserver.indexer;

/**
 * <p>
 * Describes the kind of a term present on a lucene Document.
 * </p>
 */
public enum TermKind {
    /**
     * UNKNOWN is used when the kind of a term cannot be determined.
     */
    UNKNOWN,  // we cannot distinguish the term kind
    FSN,      // the term is a FSN in English
    PREFERRED,  // the term is the preferred term in English
    SYNONYM   // the term is a synonym in English
}
