package au.jalrara.ontoserver.exceptions;

/**
 * A failure while building an index.
 */
public class IndexingException extends OntoserverException {

  public IndexingException(String message) {
    super(message);
  }

  /**
   * Keeps the lower-level failure as the cause, with its stack trace.
   */
  public IndexingException(String message, Throwable cause) {
    super(message, cause);
  }
}
