package au.jalrara.ontoserver.exceptions;

/**
 * A request whose parameters are missing or inconsistent.
 */
public class InvalidRequestException extends OntoserverException {

  /**
   * Message only, with no cause: the request's own content is at fault.
   */
  public InvalidRequestException(String message) {
    super(message);
  }
}
