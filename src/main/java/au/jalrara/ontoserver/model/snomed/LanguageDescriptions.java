/*
 * Mutable holder for a concept's descriptions in one language: a single FSN, preferred term and
 * definition set through setters, plus sets of further acceptable FSNs and terms.
 */
package au.jalrara.ontoserver.model.snomed;

import java.util.HashSet;
import java.util.Set;

public class LanguageDescriptions {
  public static final String UNACCEPTABLE = "";
  
  private Description fsn;
  private Description preferredTerm;
  private Description definition;
  private final Set<Description> acceptableFsns = new HashSet<>();
  private final Set<Description> acceptableTerms = new HashSet<>();

  public Description getFsn() {
    return fsn;
  }

  public void setFsn(Description fsn) {
    this.fsn = fsn;
  }

  public Description getPreferredTerm() {
    return preferredTerm;
  }

  public void setPreferredTerm(Description preferredTerm) {
    this.preferredTerm = preferredTerm;
  }

  /**
   * Returns the live set rather than a copy, so callers fill it directly; there is no setter, and
   * duplicates collapse by Description's equals and hashCode.
   */
  public Set<Description> getAcceptableFsns() {
    return acceptableFsns;
  }

  public Set<Description> getAcceptableTerms() {
    return acceptableTerms;
  }

  public void setDefinition(Description definition) {
    this.definition = definition;
  }
  
  public Description getDefinition() {
    return definition;
  }

  @Override
  public String toString() {
    return "LanguageDescriptions [fsn=" + fsn + ", preferredTerm=" + preferredTerm + ", definition=" + definition
      + ", acceptableFsns=" + acceptableFsns + ", acceptableTerms=" + acceptableTerms + "]";
  }
}
