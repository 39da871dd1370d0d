/*
 * Pairs a Lucene query with the set of code system references it applies to, both held in public
 * final fields.
 */
package au.jalrara.ontoserver.query.lucene;

import au.jalrara.ontoserver.model.CodeSystemReference;

import java.util.Collections;
import java.util.Set;

import org.apache.lucene.search.Query;

/**
 * Class to hold a Lucene query together with the {@link CodeSystemReference CodeSystemReferences}
 * it applies to.
 */
public class VSQuery {

  public final Set<CodeSystemReference> codeSystemReferences;
  @SuppressWarnings("WeakerAccess")
  public final Query query;

  /**
   * Wraps the single reference in a one-element set made by Collections.singleton, which cannot be
   * changed afterwards.
   */
  public VSQuery(CodeSystemReference codeSystemReference, Query query) {
    this(Collections.singleton(codeSystemReference), query);
  }

  /**
   * Stores the given set without copying it, so later changes to the caller's set show through
   * here.
   */
  public VSQuery(Set<CodeSystemReference> codeSystemReferences, Query query) {
    this.codeSystemReferences = codeSystemReferences;
    this.query = query;
  }


  @Override
  public String toString() {
    return "[q=" + query + ",csr=" + codeSystemReferences + "]";
  }
}
