/*
 * Checks three FhirUtils helpers. One turns a ValidationResult into an OperationOutcome, one picks
 * a Coding from the several ways a request can name one, and one reads a code system's property
 * types.
 */
package au.jalrara.ontoserver.util.fhir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.jalrara.ontoserver.exceptions.InvalidRequestException;
import au.jalrara.ontoserver.util.fhir.ValidationEntry.Severity;

import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.CodeSystem.PropertyType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.OperationOutcome.IssueSeverity;
import org.hl7.fhir.r4.model.UriType;
import org.junit.jupiter.api.Test;

class FhirUtilsTest {

  @Test
  void turnsValidationResultIntoOperationOutcome() {
    ValidationResult result = new ValidationResult();
    result.getEntries().add(new ValidationEntry(Severity.ERROR, "no code"));
    result.getEntries().add(new ValidationEntry(Severity.WARNING, "old display"));
    // The repeated error equals the first, so the outcome holds two issues: the error first, then
    // the warning.
    result.getEntries().add(new ValidationEntry(Severity.ERROR, "no code"));
    // With an error present, the result is not valid.
    assertFalse(result.isValid());

    OperationOutcome oo = FhirUtils.toOperationOutcome(result);
    assertEquals(2, oo.getIssue().size());
    assertEquals(IssueSeverity.ERROR, oo.getIssue().get(0).getSeverity());
    assertEquals("no code", oo.getIssue().get(0).getDetails().getText());
    assertEquals(IssueSeverity.WARNING, oo.getIssue().get(1).getSeverity());
  }

  @Test
  void takesCodingFromFirstSourcePresent() {
    Coding coding = new Coding("http://s", "c", null);
    CodeableConcept cc = new CodeableConcept().addCoding(new Coding().setCode("x")).addCoding(new Coding("http://t", "d", null));
    // A code together with a system comes before the coding and the concept; a code with no system
    // falls back to the coding, returned as the same object.
    assertEquals("a", FhirUtils.getCoding(new CodeType("a"), new UriType("http://s"), null, coding, cc).getCode());
    assertSame(coding, FhirUtils.getCoding(new CodeType("a"), null, null, coding, cc));
    assertEquals("d", FhirUtils.getCoding(null, null, null, null, cc).getCode());
    // A coding with no system is refused rather than passed over in favour of the concept.
    assertThrows(InvalidRequestException.class, () -> FhirUtils.getCoding(null, null, null, new Coding().setCode("c"), cc));
  }

  @Test
  void listsDeclaredAndReservedPropertyTypes() {
    CodeSystem cs = new CodeSystem();
    cs.addProperty().setCode("region").setType(PropertyType.STRING);
    cs.addProperty().setCode("untyped");
    assertEquals(PropertyType.STRING, FhirUtils.getPropertyTypes(cs).get("region"));
    // inactive is reported as boolean although the code system does not declare it, and a declared
    // property with no type is left out.
    assertEquals(PropertyType.BOOLEAN, FhirUtils.getPropertyTypes(cs).get("inactive"));
    assertFalse(FhirUtils.getPropertyTypes(cs).containsKey("untyped"));
  }
}
