/*
 * Builds identifier strings from a system, version and code.
 */
package au.jalrara.ontoserver.indexer;

public abstract class IndexUtils {

	public static String convertToLongId(String system,String version,String code) {
		// For SNOMED the system is dropped: version V, code 123 give V/id/123.
		if ("http://snomed.info/sct".equals(system))
			return version + "/id/" + code;
		return system + "/" + version + "/" + code;
	}
	
	public static String convertToConceptId(String system,String code) {
		return system + "/" + code;
	}
}
