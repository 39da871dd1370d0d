/*
 * Indexes a FHIR code system, read from the JSON file named by the first argument, into a new
 * temporary folder. It then runs each query of InternalApi against one fixed url and version and
 * prints each result as pretty JSON. setRootFolder comes first, before any indexing or query call
 * on the instance, and every later call uses that same instance. print encodes any R4 resource, so
 * the boolean from isIndexed is first wrapped in a Parameters resource.
 */
import au.jalrara.ontoserver.api.InternalApi;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.parser.IParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.ValueSet;

/**
 * Indexes the code system JSON given as the argument into a fresh folder and runs each query of
 * InternalApi on it.
 */
public class Example {

  static final String SYSTEM = "http://example.org/fhir/CodeSystem/body-sites";
  static final String VERSION = "1.0.0";

  public static void main(String[] args) throws Exception {
    InternalApi api = new InternalApi();
    // The folder is given with a trailing separator, as TestIndex does too.
    api.setRootFolder(Files.createTempDirectory("index") + File.separator);
    try (InputStream json = new FileInputStream(args[0])) {
      api.indexFhirCodeSystem(json);
    }

    print("isIndexed", new Parameters().addParameter("result", api.isIndexed(SYSTEM, VERSION)));
    print("validate-code heart \"Heart\"", api.validateCode(SYSTEM, VERSION, "heart", "Heart"));
    // Same code with a display that does not match it, to show the result of a failed validation.
    print("validate-code heart \"Lung\"", api.validateCode(SYSTEM, VERSION, "heart", "Lung"));
    print("lookup heart *", api.lookup(SYSTEM, VERSION, "heart", List.of("*")));
    print("expand filter \"hea ventr\"", api.expand(SYSTEM, VERSION, "hea ventr"));
    ValueSet.ConceptSetFilterComponent region = new ValueSet.ConceptSetFilterComponent()
        .setProperty("region").setOp(ValueSet.FilterOperator.EQUAL).setValue("thorax");
    // A null filter text leaves only the property filter, so this lists the concepts whose region
    // equals thorax.
    print("expand region = thorax", api.expand(SYSTEM, VERSION, null, region));
  }

  static void print(String title, IBaseResource resource) {
    IParser parser = FhirContext.forR4().newJsonParser().setPrettyPrint(true);
    System.out.println("== " + title);
    System.out.println(parser.encodeResourceToString(resource));
  }
}
