package au.jalrara.ontoserver.exceptions;

/**
 * Base of the errors raised by the index and its queries; unchecked, so it can leave lambdas.
 */
public class OntoserverException extends RuntimeException {

  public OntoserverException(String message) {
    super(message);
  }

  /**
   * Catching this type catches every error of the index and its queries.
   */
  public OntoserverException(String message, Throwable cause) {
    super(message, cause);
  }
}
