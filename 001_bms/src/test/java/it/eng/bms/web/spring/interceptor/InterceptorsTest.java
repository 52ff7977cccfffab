/*
 * Drives PagerInterceptor and TokenInterceptor directly through preHandle, using mock requests
 * that request() tags with an area and a resource. The pager test follows one session across two
 * resources and then a second session. It shows that page size and page state are kept per
 * session, while each request gets its list as an attribute. The token test walks one session
 * through each state of the one-time form token kept by TokenUtil.
 */
package it.eng.bms.web.spring.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.eng.bms.web.pager.PaginatedList;
import it.eng.bms.web.spring.interceptor.pager.PagerInterceptor;
import it.eng.bms.web.spring.interceptor.token.TokenInterceptor;
import it.eng.bms.web.token.TokenUtil;
import it.eng.bms.web.token.exception.TokenException;

import org.displaytag.properties.SortOrderEnum;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class InterceptorsTest {

  private static MockHttpServletRequest request(MockHttpSession session, String resource) {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/" + resource);
    request.setSession(session);
    request.setAttribute("CURRENT_AREA", "admin");
    request.setAttribute("CURRENT_RESOURCE", resource);
    return request;
  }

  private static PaginatedList paginatedList(PagerInterceptor interceptor, MockHttpServletRequest request) {
    assertTrue(interceptor.preHandle(request, new MockHttpServletResponse(), null));
    // preHandle publishes the list under the request attribute "PAGINATED_LIST" and lets the
    // request proceed.
    return (PaginatedList) request.getAttribute("PAGINATED_LIST");
  }

  @Test
  public void pagerKeepsTheConfiguredPageSizePageAndSort() {
    PagerInterceptor interceptor = new PagerInterceptor();
    interceptor.setPageItem(20);
    MockHttpSession session = new MockHttpSession();

    PaginatedList list = paginatedList(interceptor, request(session, "users"));
    assertEquals(20, list.getObjectsPerPage());
    // A request without a page parameter starts at page 1.
    assertEquals(1, list.getPageNumber());

    MockHttpServletRequest second = request(session, "groups");
    // Sort and direction are set on the interceptor, and "desc" comes back as displaytag's
    // DESCENDING.
    second.addParameter("page", "3");
    interceptor.setSort("name");
    interceptor.setDir("desc");
    list = paginatedList(interceptor, second);
    assertEquals(3, list.getPageNumber());
    assertEquals("name", list.getSortCriterion());
    assertEquals(SortOrderEnum.DESCENDING, list.getSortDirection());
    // The page size stays at the configured 20 across requests in the same session.
    assertEquals(Integer.valueOf(20), interceptor.getPageItem());

    paginatedList(interceptor, request(session, "users"));
    assertEquals(Integer.valueOf(20), interceptor.getPageItem());

    MockHttpSession other = new MockHttpSession();
    PaginatedList otherList = paginatedList(interceptor, request(other, "groups"));
    assertEquals(1, otherList.getPageNumber());
    // The other session starts at page 1 and leaves the list given to the first session at page 3.
    // Each session holds its own PAGE_ITEM object.
    assertEquals(3, list.getPageNumber());
    assertNotSame(session.getAttribute("PAGE_ITEM"), other.getAttribute("PAGE_ITEM"));
  }

  @Test
  public void tokenLetsTheIssuedFormThroughOnce() throws Exception {
    TokenInterceptor interceptor = new TokenInterceptor();
    MockHttpSession session = new MockHttpSession();
    MockHttpServletRequest noToken = request(session, "form");
    try {
      // With no token in the session, preHandle throws TokenException instead of returning false.
      interceptor.preHandle(noToken, new MockHttpServletResponse(), null);
      fail("no session token accepted");
    } catch (TokenException expected) {
    }

    // The token is stored in the shared session, so the later requests built on that session see
    // it.
    String token = TokenUtil.saveToken(noToken);
    assertNotNull(token);
    try {
      // The session now has a token but this request carries none, which also throws.
      interceptor.preHandle(request(session, "form"), new MockHttpServletResponse(), null);
      fail("request without token accepted");
    } catch (TokenException expected) {
    }

    MockHttpServletRequest post = request(session, "form");
    post.addParameter(TokenUtil.TOKEN_KEY, token);
    // A matching token passes, and TokenUtil replaces the session token with a new one.
    assertTrue(interceptor.preHandle(post, new MockHttpServletResponse(), null));

    MockHttpServletRequest again = request(session, "form");
    again.addParameter(TokenUtil.TOKEN_KEY, token);
    // Resending the same token no longer matches the renewed one, so preHandle returns false
    // instead of throwing.
    assertFalse(interceptor.preHandle(again, new MockHttpServletResponse(), null));
  }
}
