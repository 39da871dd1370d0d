package au.jalrara.ontoserver.util.fhir;

import au.jalrara.ontoserver.exceptions.InvalidRequestException;
import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.indexer.FhirCodeSystemIndexFields;

import java.util.HashMap;
import java.util.Map;

import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.CodeSystem.PropertyComponent;
import org.hl7.fhir.r4.model.CodeSystem.PropertyType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.OperationOutcome.IssueSeverity;
import org.hl7.fhir.r4.model.OperationOutcome.IssueType;
import org.hl7.fhir.r4.model.OperationOutcome.OperationOutcomeIssueComponent;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.UriType;

/**
 * Static utility methods for manipulating FHIR requests/results.
 */
public class FhirUtils {

  /**
   * Creates a new OperationOutcome with the given diagnostics string and IssueType. This is a utility method intended to help reduce boilerplate when creating
   * and returning errors.
   */
  public static org.hl7.fhir.r4.model.OperationOutcome outcome(IssueSeverity severity, IssueType issueType, CodeableConcept details, String diagnostics) {
    // Always yields exactly one issue; details is optional and is only set when non-null.
    OperationOutcome out = new OperationOutcome();
    OperationOutcomeIssueComponent ooic = out.addIssue();
    ooic.setSeverity(severity);
    ooic.setCode(issueType);
    if (details != null) {
      ooic.setDetails(details);
    }
    ooic.setDiagnostics(diagnostics);
    return out;
  }
  
  /**
   * Each validation entry becomes one issue with code INVALID, and its message goes into details
   * text rather than diagnostics.
   */
  public static OperationOutcome toOperationOutcome(ValidationResult validationResult) {
    OperationOutcome oo = new OperationOutcome();
    for(ValidationEntry entry : validationResult.getEntries()) {
      OperationOutcomeIssueComponent issue = oo.addIssue();
      switch(entry.getSeverity()) {
      case ERROR:
        issue.setSeverity(IssueSeverity.ERROR);
        break;
      case WARNING:
        issue.setSeverity(IssueSeverity.WARNING);
        break;
      // Only ERROR and WARNING map across; any other severity aborts the whole conversion rather
      // than being dropped.
      default:
        throw new OntoserverException("Unexpected severity type " + entry.getSeverity());
      }
      issue.setCode(IssueType.INVALID);
      // getDetails() on an unset element creates it, so the text can be set directly.
      CodeableConcept details = issue.getDetails();
      details.setText(entry.getMessage());
    }
    return oo;
  }

  /**
   * Precedence is system+code parameters, then the coding, then the codeable concept; a later
   * source is consulted only when the earlier one is absent.
   */
  public static Coding getCoding(CodeType code, UriType system, StringType version, Coding coding, CodeableConcept codeableConcept) {

    Coding input = null;
    // Construct a coding from the params
    if (system != null && code != null) {
      input = new Coding(system.asStringValue(), code.asStringValue(), null);
      // A null version is passed through as is, leaving the coding without a version.
      input.setVersionElement(version);
      // Or, use the provided coding
    } else if (coding != null) {
      // A supplied coding that lacks code or system is not skipped in favour of the codeable
      // concept; it fails the check below.
      input = coding;
      // Or, use the first valid coding in the codeable concept
    } else if (codeableConcept != null && codeableConcept.hasCoding()) {
      // Takes the first coding having both system and code; earlier incomplete codings are
      // skipped.
      for (Coding cod : codeableConcept.getCoding()) {
        if (cod.hasSystem() && cod.hasCode()) {
          input = cod;
          break;
        }
      }
    }
    // Any route that ends without both code and system is rejected as a bad request.
    if (null == input || !(input.hasCode() && input.hasSystem())) {
      throw new InvalidRequestException("A code/system pair must be provided.");
    }
    return input;
  }

  /**
   * Returns a map of all the property type declared by a code system
   * 
   * @param fhirCs the find code system
   * @return a Map that captures the property type for a code system
   */
  public static Map<String, PropertyType> getPropertyTypes(CodeSystem fhirCs) {
    // Declared properties missing code or type are ignored.
    Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
    for (PropertyComponent cspc : fhirCs.getProperty()) {
      if (cspc.hasCode() && cspc.hasType()) {
        propTypes.put(cspc.getCode(), cspc.getType());
      }
    }

    // Add reserved properties to the map
    for (String prop : FhirCodeSystemIndexFields.getReservedPropertyNames()) {
      propTypes.put(prop, FhirCodeSystemIndexFields.getReservedPropertyType(prop));
    }
    return propTypes;
  }

}
