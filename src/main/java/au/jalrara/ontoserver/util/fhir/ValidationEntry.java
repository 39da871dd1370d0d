/*
 * A value object for one validation finding, whose equals and hashCode cover both severity and
 * message. This lets equal findings be collapsed, as toOperationOutcome does in FhirUtilsTest.
 */
package au.jalrara.ontoserver.util.fhir;

import java.util.Objects;

/**
 * One finding of a validation: its severity and message. Equal entries are the same finding.
 */
public class ValidationEntry {

  public enum Severity {
    ERROR, WARNING
  }

  private final Severity severity;
  private final String message;

  public ValidationEntry(Severity severity, String message) {
    this.severity = severity;
    this.message = message;
  }

  public Severity getSeverity() {
    return severity;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ValidationEntry)) {
      return false;
    }
    ValidationEntry other = (ValidationEntry) o;
    // Objects.equals lets two entries with null messages compare equal when their severities
    // match.
    return severity == other.severity && Objects.equals(message, other.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(severity, message);
  }
}
