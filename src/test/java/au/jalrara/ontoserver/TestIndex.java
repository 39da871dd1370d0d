package au.jalrara.ontoserver;

import au.jalrara.ontoserver.api.InternalApi;

import ca.uhn.fhir.context.FhirContext;

import java.io.File;
import java.nio.file.Path;

import org.hl7.fhir.r4.model.CodeSystem;

/**
 * The sample code system of the tests, and an InternalApi whose index lives in a given folder.
 */
public class TestIndex {

  public static final String SYSTEM = "http://example.org/cs/body";

  public static CodeSystem bodySites() {
    // Parsed afresh on every call, so a test may change its copy without touching others.
    return FhirContext.forR4Cached().newJsonParser()
        .parseResource(CodeSystem.class, TestIndex.class.getResourceAsStream("/body-sites.json"));
  }

  public static InternalApi api(Path folder) {
    InternalApi api = new InternalApi();
    // Instances given the same folder share one index on disk.
    api.setRootFolder(folder.toString() + File.separator);
    return api;
  }
}
