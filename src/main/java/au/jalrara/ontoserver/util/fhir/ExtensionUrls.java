package au.jalrara.ontoserver.util.fhir;

import org.hl7.fhir.r4.model.UriType;

/**
 * Data class holding the URLs for custom FHIR extensions used in the Terminology Server.
 */
public class ExtensionUrls {

    // URL representing the supportedSystem extension on a CodeSystem resource, used to reference supplements.
    public static final String CONFORMANCE_SUPPORTED_SYSTEM = "http://hl7.org/fhir/StructureDefinition/conformance-supported-system";
    
    // URL representing the valueset-unclosed extensions on a ValueSet resource
    public static final String VALUESET_UNCLOSED = "http://hl7.org/fhir/StructureDefinition/valueset-unclosed";
    
    // for translation output
    public static final String TRANSLATION = "http://hl7.org/fhir/StructureDefinition/translation";
    
    
    // The Extension representing the valueset-supplement extensions on a ValueSet supplement resource, used to reference base ValueSet (by Version)
    public static final String VALUESET_SUPPLEMENT = "http://hl7.org/fhir/StructureDefinition/valueset-supplement";
    
    // Ontoserver specific profiles which indicate the sort of expansion to run. 
    public static final UriType ONTO_BOOST_PROFILE = new UriType("http://ontoserver.jalrara.au/profiles/boost");
    /**
     * These two profiles are shared UriType instances, so code that compares or reads them should
     * not mutate them in place.
     */
    public static final UriType ONTO_PHRASE_EXPANSION_PROFILE = new UriType("http://ontoserver.jalrara.au/profiles/phrase_match");
    /**
     * The generic expansion profile, as distinct from the boost and phrase_match variants above.
     */
    public static final UriType ONTO_EXPANSION_PROFILE = new UriType("http://ontoserver.jalrara.au/profiles/expansion");
    
    // Automap score extension returned in the output parameters of a translate operation.
    public static final String AUTOMAP_SCORE = "http://ontoserver.jalrara.au/score";
    
    // Automap Strategies. 
    public static final String AUTOMAP_STRATEGY_HISTORICAL = "http://ontoserver.jalrara.au/profiles/automapstrategy/default";
    
    // CodeSystem Provenance
    public static final String CODESYSTEM_PROVENANCE = "http://ontoserver.jalrara.au/profiles/cs-provenance";

    // Ontoserver's own versions.
    public static final String ONTOSERVER_VERSIONING = "http://ontoserver.jalrara.au/profiles/ontoserver-versions";

    //Extensions for validation case
    public static final String VALIDATION_DETAILS= "http://ontoserver.jalrara.au/profiles/validate-details";
    

}
