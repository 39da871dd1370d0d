/*
 * Parses SNOMED CT version strings with a shared pattern into version info, names the publisher of
 * an edition from a table filled once at class load, reads the inactive flag of indexed Lucene
 * documents, and spots post-coordinated expressions.
 */
package au.jalrara.ontoserver.util.snomed;

import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.model.snomed.SnomedVersionInfo;
import au.jalrara.ontoserver.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.lucene.document.Document;

/**
 * Static utility methods for manipulating SNOMED request/results.
 * 
 */
public class SnomedUtils {

    private static Map<String, String> editionPublishers = new HashMap<>();
    
    static {
        editionPublishers.put("32506021000036107", "The Australian Digital Health Agency");
        editionPublishers.put("900062011000036108", "The Australian Digital Health Agency");
    }

    public static SnomedVersionInfo getSnomedVersionInfo(String version) {
        // The empty check comes first, so null or empty input reports "Missing" rather than
        // "Malformed".
        if (StringUtils.isEmpty(version))
            throw new OntoserverException("Missing SNOMED CT Version: '" + version + "'");
        Matcher m = StringUtils.SNOMED_URL_PATTERN.matcher(version);
        if (!m.matches())
            throw new OntoserverException("Malformed SNOMED CT Version: '" + version + "'");

        String edition = m.group("edition");
        String date = m.group("version");
        boolean experimental = !StringUtils.isEmpty(m.group("experimental"));
        // Experimental is true only when that group matched non-empty text; the last value joins
        // edition and date with a hyphen.
        return new SnomedVersionInfo(version, edition, date, experimental, edition + "-" + date);
    }

    /**
     * Checks whether an indexed concept is inactive.
     * 
     * @param doc the lucene document being indexed
     * @return true iff the document's 'active' field is "F"
     */
    public static boolean isInactive(Document doc) {
        String active = doc.get("active");
        // A document without an "active" field counts as active.
        return "F".equals(active);
    }
    
    public static String getPublisherForEdition (String edition) {
        if (editionPublishers.containsKey(edition)) {
            return editionPublishers.get(edition);
        }
        else {
            // Editions absent from the table get a generic name built from their id.
            return "The owner of the module " + edition;
        }
    }

    public static boolean isPostCoordination(String code) {
        // Trimming first lets a "===" prefix after leading spaces still match.
        code = code.trim();
        return (code.contains(":")
                         || code.contains("+")
                          || code.startsWith("==="));
    }

}
