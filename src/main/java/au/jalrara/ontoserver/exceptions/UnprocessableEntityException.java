package au.jalrara.ontoserver.exceptions;

/**
 * Content that is well formed but breaks the rules of the index.
 */
public class UnprocessableEntityException extends OntoserverException {

  /**
   * Raised for hierarchy cycles, undeclared properties and conflicting pinned versions.
   */
  public UnprocessableEntityException(String message) {
    super(message);
  }

  public UnprocessableEntityException(String message, Throwable cause) {
    super(message, cause);
  }
}
