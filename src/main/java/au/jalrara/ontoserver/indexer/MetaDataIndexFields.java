/*
 * Names the fields of a code system's metadata document and turns free-text names into prefixed
 * field names that can be turned back.
 */
package au.jalrara.ontoserver.indexer;

import au.jalrara.ontoserver.exceptions.OntoserverException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaDataIndexFields {
	private static final Log log = LogFactory.getLog(MetaDataIndexFields.class);

	public static final String META_INDEX_VERSION = "metaIndexVersion";
	public static final String META_INDEX_SEMVER = "metaIndexSemanticVersion";
    public static final String META_CODE_SYSTEM_ID = "codeSystemId";
    public static final String META_CODE_SYSTEM_VERSION = "codeSystemVersion";
    public static final String META_CODE_SYSTEM_NAME = "codeSystemName";
    public static final String META_CASE_SENSITIVE = "caseSensitive";
    public static final String META_TECHNICAL_VERSION = "technicalVersion";
    public static final String META_PROVENANCE = "metaProvenance";
    public static final String META_INDEX_TIMESTAMP = "metaIndexTimestamp";
    
    public static String encodeFieldName(String prefix, String fieldName) {
    	
        /*
         * Field names are free text, so they are URL-encoded with '%' replaced by '_'.
         * Existing '_' characters are doubled first so the encoding can be reversed.
         */
    	
    	String encodedField = fieldName.replace("_", "__");
    	
    	try {
			// For "a/b_c": doubling gives "a/b__c", encoding gives "a%2Fb__c", and the result is
			// prefix plus "a_2Fb__c".
			encodedField = URLEncoder.encode(encodedField,"UTF-8").replace('%', '_');
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	return prefix + encodedField;
    }
    
    public static String decodeFieldName(String prefix, String encodedName) {
        // A name without the prefix is rejected with OntoserverException.
        if (!encodedName.startsWith(prefix))
            throw new OntoserverException("Encoded field does not start with " + prefix);
        
        String decodedField = encodedName.substring(prefix.length());
        
        // An underscore after an even run of underscores (or none) and not followed by another was
        // a '%'; doubled ones stay. So "a_2Fb__c" becomes "a%2Fb__c", which decodes to "a/b__c"
        // and then "a/b_c".
        decodedField = decodedField.replaceAll("(^|[^_])((__)*)_(?!_)", "$1$2%");

        try {
			decodedField = URLDecoder.decode(decodedField,"UTF-8").replace("__", "_");
		} catch (IllegalArgumentException e) {
			// A malformed escape is logged, and the name comes back with '%' restored but
			// undecoded and underscores still doubled.
			log.error("Failed to decode field name: "+encodedName+" via "+decodedField,e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
		return decodedField;
    }

}
