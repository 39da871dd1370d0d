package au.jalrara.ontoserver.exceptions;

/**
 * A resource that cannot be indexed as given.
 */
public class InvalidResourceException extends OntoserverException {

  /**
   * Raised, for example, for a code system without url or version.
   */
  public InvalidResourceException(String message) {
    super(message);
  }
}
