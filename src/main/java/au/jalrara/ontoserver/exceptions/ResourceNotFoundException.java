package au.jalrara.ontoserver.exceptions;

/**
 * A code or resource that does not exist.
 */
public class ResourceNotFoundException extends OntoserverException {

  /**
   * Lookup of an unknown code raises this, but validate-code returns false.
   */
  public ResourceNotFoundException(String message) {
    super(message);
  }
}
