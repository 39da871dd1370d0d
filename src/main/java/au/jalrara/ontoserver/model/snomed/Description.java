package au.jalrara.ontoserver.model.snomed;

/**
 * The text of one description, as stored in the languageDescriptions JSON.
 */
public class Description {

  /**
   * Has no setter, so the value comes only from the parsed JSON.
   */
  private String text;

  public String getText() {
    return text;
  }
}
