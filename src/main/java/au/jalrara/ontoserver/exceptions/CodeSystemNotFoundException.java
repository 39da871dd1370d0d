package au.jalrara.ontoserver.exceptions;

/**
 * A code system version that has no index.
 */
public class CodeSystemNotFoundException extends OntoserverException {

  /**
   * Message only, for when no lower-level failure caused it.
   */
  public CodeSystemNotFoundException(String message) {
    super(message);
  }

  /**
   * Keeps the lower-level failure as the cause, with its stack trace.
   */
  public CodeSystemNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
