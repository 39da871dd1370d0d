/*
 * Immutable record of one SNOMED CT release, holding its version, edition, date, experimental flag
 * and FHIR id, all set once in the constructor.
 */
package au.jalrara.ontoserver.model.snomed;

public class SnomedVersionInfo {

    private final String version;
    
    private final String edition;
    
    /**
     * Held as a string, with no parsing or format check here.
     */
    private final String date;
    
    private final boolean experimental;
    
    private final String fhirId;

    public SnomedVersionInfo(String version, String edition, String date, boolean experimental, String fhirId) {
        this.version = version;
        this.edition = edition;
        this.date = date;
        this.experimental = experimental;
        this.fhirId = fhirId;
    }

    public String getVersion() {
        return version;
    }

    public String getEdition() {
        return edition;
    }

    public String getDate() {
        return date;
    }

    public String getFhirId() {
        return fhirId;
    }
    
    public boolean isExperimental() {
        return experimental;
    }
}
