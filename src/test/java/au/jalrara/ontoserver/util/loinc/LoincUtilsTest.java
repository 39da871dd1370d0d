/*
 * Tests the static LOINC helpers: check-digit validation, which malformed inputs throw instead of
 * returning false, and parsing and ordering of version strings.
 */
package au.jalrara.ontoserver.util.loinc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.exceptions.UnprocessableEntityException;

import org.junit.jupiter.api.Test;

class LoincUtilsTest {

  @Test
  void checksCodesAndCheckDigits() {
    assertTrue(LoincUtils.isValidCode("2345-7"));
    assertTrue(LoincUtils.isValidAnswerCode("LA6576-8"));
    // 2345-8 differs from the valid 2345-7 only in its check digit, so checkCode rejects it with
    // UnprocessableEntityException.
    assertThrows(UnprocessableEntityException.class, () -> LoincUtils.checkCode("2345-8"));
    // A code with no hyphenated check digit throws rather than returning false, as does an LA
    // answer code passed to the list or part checks.
    assertThrows(IllegalArgumentException.class, () -> LoincUtils.isValidCode("2345"));
    assertThrows(IllegalArgumentException.class, () -> LoincUtils.isValidListCode("LA6576-8"));
    assertThrows(IllegalArgumentException.class, () -> LoincUtils.checkPartCode("LA6576-8"));
  }

  @Test
  void parsesAndComparesVersions() {
    assertEquals("LOINC-2.72", LoincUtils.getLoincVersionInfo("2.72").getFhirId());
    assertThrows(OntoserverException.class, () -> LoincUtils.getLoincVersionInfo("latest"));
    // Versions compare by numeric segment rather than as text: 9 is below 10, so 2.9 precedes
    // 2.10.
    assertEquals(-1, LoincUtils.compareVersions("2.9", "2.10"));
    assertEquals(0, LoincUtils.compareVersions("2.10", "2.10"));
    assertEquals(1, LoincUtils.compareVersions("3.0", "2.10"));
  }
}
