package it.eng.bms.web.token.exception;

/**
 * Token del form assente nella sessione o nella richiesta.
 */
public class TokenException extends Exception {

  private static final long serialVersionUID = -2059843270367271546L;

  public TokenException(String message) {
    super(message);
  }

}
