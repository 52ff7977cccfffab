package it.eng.bms.web.token;

import it.eng.bms.web.token.exception.TokenException;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Token dei form tenuto nella sessione HTTP: un form puo' essere inviato una volta sola.
 */
public class TokenUtil {

  private static final Logger logger = Logger.getLogger(TokenUtil.class);

  /**
   * Nome dell'attributo di sessione e del parametro con cui il form rimanda il token.
   */
  public static final String TOKEN_KEY = "TOKEN_KEY";

  protected TokenUtil() {
  }

  /**
   * Memorizza in sessione un nuovo token e lo ritorna, per inserirlo nel form.
   */
  public static String saveToken(HttpServletRequest request) {
    String token = UUID.randomUUID().toString();
    request.getSession().setAttribute(TOKEN_KEY, token);
    return token;
  }

  /**
   * Ritorna true se il token della richiesta e' quello in sessione, che viene rinnovato; false se
   * differiscono (form gia' inviato o pagina vecchia).
   *
   * @throws TokenException se la sessione o la richiesta non hanno un token
   */
  public static boolean isTokenValid(HttpServletRequest request) throws TokenException {
    HttpSession session = request.getSession(false);
    String sessionToken = (session == null ? null : (String) session.getAttribute(TOKEN_KEY));
    if (sessionToken == null) {
      throw new TokenException("nessun token in sessione");
    }
    String requestToken = request.getParameter(TOKEN_KEY);
    if (requestToken == null) {
      throw new TokenException("nessun token nella richiesta");
    }
    if (!sessionToken.equals(requestToken)) {
      if (logger.isDebugEnabled()) {
        logger.debug("token non valido: '" + requestToken + "'");
      }
      return false;
    }
    saveToken(request);
    return true;
  }

}
