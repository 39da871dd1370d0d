/*
 * Builds, from a stored Lucene document, a map from each label text to whether that label counts
 * as acceptable, decoding labels stored as JSON with an injected Gson. The document's csId picks
 * the branch: SNOMED CT reads language descriptions, LOINC keeps only the display, and any other
 * system reads FHIR designations.
 */
package au.jalrara.ontoserver.util;

import au.jalrara.ontoserver.model.snomed.Description;
import au.jalrara.ontoserver.model.snomed.LanguageDescriptions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.hl7.fhir.r4.model.CodeSystem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LuceneUtils {

  private static final Log log = LogFactory.getLog(LuceneUtils.class);
  /**
   * Spring injects this, and setGson lets it be set by hand; it must be set before
   * getAcceptableLabels parses any JSON.
   */
  @Autowired
  private Gson gson;

  public void setGson(Gson gson) {
    this.gson = gson;
  }

  /**
   * Extract the labels of a document into a map from each label to a flag telling whether it is
   * acceptable. The format of the labels varies according to the codeSystem.
   */
  @SuppressWarnings("WeakerAccess")
  public Map<String, Boolean> getAcceptableLabels(Document doc) {
    String codeSystemId = doc.get("csId");

    Map<String, Boolean> labels = new HashMap<>();

    // The display goes in first as acceptable, so a later label with the same text replaces its
    // flag.
    labels.put(doc.get("display"), true);

    if (CodeSystemUris.URI_SCT.equals(codeSystemId)) {
      // Language descriptions are stored as JSON, keyed by language
      final String json = doc.get("languageDescriptions");
      if (log.isDebugEnabled()) {
        log.debug("Found language descriptions: " + json);
      }

      Type type = new TypeToken<Map<String, LanguageDescriptions>>() {}.getType();

      Map<String, LanguageDescriptions> ldsMap = gson.fromJson(json, type);
      for (Map.Entry<String, LanguageDescriptions> entry : ldsMap.entrySet()) {
        String key = entry.getKey();
        LanguageDescriptions ld = entry.getValue();
        // Each map key is a language, and a label's flag comes from whether its key is non-empty:
        // key "en" gives true, key "" gives false.
        Boolean acceptable = !"".equals(key);
        // The preferred term and FSN are checked for null, but the two acceptable lists are
        // iterated without a check.
        if (null != ld.getPreferredTerm()) {
          labels.put(ld.getPreferredTerm().getText(), acceptable);
        }
        if (null != ld.getFsn()) {
          labels.put(ld.getFsn().getText(), acceptable);
        }
        for (Description syn : ld.getAcceptableFsns()) {
          labels.put(syn.getText(), acceptable);
        }
        for (Description syn : ld.getAcceptableTerms()) {
          labels.put(syn.getText(), acceptable);
        }
      }
    } else if (!CodeSystemUris.URI_LOINC.equals(codeSystemId)) {

      // A designation counts as acceptable when it has a use
      final String json = doc.get("fhirDesignations");
      Type type = new TypeToken<List<CodeSystem.ConceptDefinitionDesignationComponent>>() {}.getType();
      List<CodeSystem.ConceptDefinitionDesignationComponent> designations = gson.fromJson(json, type);
      // When no designations are stored, the map holds only the display.
      if (designations != null) {
        for (CodeSystem.ConceptDefinitionDesignationComponent designation : designations) {
          if (designation.hasValue()) {
            // A designation with a use maps to true and one without a use maps to false;
            // designations with no value are skipped.
            labels.put(designation.getValue(), designation.hasUse());
          }
        }
      }
    }
    return labels;
  }

}
