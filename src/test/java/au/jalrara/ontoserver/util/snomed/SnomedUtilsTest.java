/*
 * Tests that SNOMED CT version URIs split into edition, date and a combined FHIR id, that an xsct
 * URI is flagged experimental, and that malformed or empty URIs throw OntoserverException; it also
 * tests publisher naming and post-coordination detection.
 */
package au.jalrara.ontoserver.util.snomed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.model.snomed.SnomedVersionInfo;

import org.junit.jupiter.api.Test;

class SnomedUtilsTest {

  @Test
  void parsesVersionUris() {
    SnomedVersionInfo info = SnomedUtils.getSnomedVersionInfo("http://snomed.info/sct/32506021000036107/version/20230531");
    assertEquals("32506021000036107", info.getEdition());
    assertEquals("20230531", info.getDate());
    assertEquals("32506021000036107-20230531", info.getFhirId());
    assertFalse(info.isExperimental());
    assertTrue(SnomedUtils.getSnomedVersionInfo("http://snomed.info/xsct/32506021000036107").isExperimental());
    // A short module id with a four-digit date is rejected rather than parsed.
    assertThrows(OntoserverException.class, () -> SnomedUtils.getSnomedVersionInfo("http://snomed.info/sct/012345/version/2023"));
    assertThrows(OntoserverException.class, () -> SnomedUtils.getSnomedVersionInfo(""));
  }

  @Test
  void namesPublisherAndSpotsExpressions() {
    assertEquals("The Australian Digital Health Agency", SnomedUtils.getPublisherForEdition("32506021000036107"));
    // An edition with no known publisher falls back to text built from the module id.
    assertEquals("The owner of the module 45991000052106", SnomedUtils.getPublisherForEdition("45991000052106"));
    // A leading space and a colon refinement still count as post-coordination, while a bare
    // concept id does not.
    assertTrue(SnomedUtils.isPostCoordination(" 71388002:363704007=66019005"));
    assertFalse(SnomedUtils.isPostCoordination("71388002"));
  }
}
