/*
 * Checks a token on each request before its handler runs: preHandle hands the request to
 * TokenUtil.isTokenValid and returns that result to Spring, which stops the handler chain on
 * false. The post-handle and completion hooks do nothing.
 */
package it.eng.bms.web.spring.interceptor.token;

import it.eng.bms.web.token.TokenUtil;
import it.eng.bms.web.token.exception.TokenException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class TokenInterceptor extends HandlerInterceptorAdapter {

  private Logger logger = Logger.getLogger(TokenInterceptor.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean preHandle(HttpServletRequest request,
                           HttpServletResponse response, Object object)
    throws TokenException {

    if (logger.isDebugEnabled()) {
      logger.debug("Token validation...");
    }
    try {
      // A false result means the handler is not called and no response is written here.
      return TokenUtil.isTokenValid(request);
    } catch (TokenException e) {
      // The TokenException is rethrown unchanged, so the caller of preHandle handles it.
      throw e;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void postHandle(HttpServletRequest request, HttpServletResponse response,
      Object handler, ModelAndView modelAndView) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
      Object handler, Exception ex) {
  }

}
