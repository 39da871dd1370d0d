/*
 * Holds shared code system URIs as public string constants, such as the SNOMED CT and LOINC system
 * URIs that LuceneUtils compares against a document's code system id.
 */
package au.jalrara.ontoserver.util;

public class CodeSystemUris {

  public static final String URI_SCT = "http://snomed.info/sct";

  public static final String URI_LOINC = "http://loinc.org";

  public static final String PUBLICATION_STATUS =
      "http://hl7.org/fhir/publication-status";

  public static final String NAMING_SYSTEM_TYPE =
      "http://terminology.hl7.org/CodeSystem/v2-0203";


  public static final String NAMING_SYSTEM_IDENTIFIER_TYPE =
      "http://hl7.org/fhir/namingsystem-identifier-type";

  public static final String PROVENANCE_ACTIVITY_TYPE =
      "http://hl7.org/fhir/w3c-provenance-activity-type";

  public static final String ICD_O_3 = "http://hl7.org/fhir/sid/icd-o-3";
}
