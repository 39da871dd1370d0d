package au.jalrara.ontoserver.util.fhir;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Object to hold validation results.
 */
public class ValidationResult {

  private final Set<ValidationEntry> entries;

  /**
   * Constructs an empty validation result.
   */
  public ValidationResult() {
    // Insertion order is kept so issues come out in the order added, and equal entries are stored
    // once.
    entries = new LinkedHashSet<>();
  }

  /**
   * Checks whether there are any validation errors recorded.
   * 
   * @return true if there are no validation errors.
   */
  public boolean isValid() {
    // Warnings alone never make the result invalid; an empty result is valid.
    for (ValidationEntry entry : entries) {
      if (ValidationEntry.Severity.ERROR.equals(entry.getSeverity())) {
        return false;
      }
    }
    return true;
  }

  public Collection<ValidationEntry> getEntries() {
    return entries;
  }
}
