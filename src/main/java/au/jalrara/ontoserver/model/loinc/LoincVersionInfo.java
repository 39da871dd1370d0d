/*
 * Immutable pairing of a LOINC version string with a FHIR id, both fixed at construction and
 * exposed only through getters.
 */
package au.jalrara.ontoserver.model.loinc;

public class LoincVersionInfo {

    private final String version;

    private final String fhirId;
        
    public LoincVersionInfo(String version, String fhirId) {
        this.version = version;
        this.fhirId = fhirId;
    }

    public String getVersion() {
        return version;
    }

    public String getFhirId() {
        return fhirId;
    }
}
