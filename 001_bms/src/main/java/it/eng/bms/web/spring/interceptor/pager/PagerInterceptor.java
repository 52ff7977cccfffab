package it.eng.bms.web.spring.interceptor.pager;

import it.eng.bms.web.pager.PaginatedList;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Sets up paging for each request: page size per area/resource kept in the session, then a
 * PaginatedList exposed as a request attribute.
 */
public class PagerInterceptor extends HandlerInterceptorAdapter {

  private Logger logger = Logger.getLogger(PagerInterceptor.class);

  private Map<String, Integer> pageItems = new HashMap<String, Integer>();

  private Integer pageItem;

  private PaginatedList pagList;
  
  private int page;

  private String sort;
  
  private String dir;
  
  public PagerInterceptor() {
    super();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean preHandle(HttpServletRequest request,
                           HttpServletResponse response, Object object) {

    HttpSession session = request.getSession();

    // IMPOSTO IL NUMERO DI RECORD DA VISUALIZZARE IN PAGINAZIONE
    if (logger.isDebugEnabled()) {
      logger.debug("Setting web paging...");
    }
    // Falls back to 10 rows when no size is configured or it is zero. The size, the map, the list
    // and the page are this request's own: the interceptor is shared by every session.
    Integer pageItem = this.pageItem;
    if (pageItem == null || pageItem == 0) {
      pageItem = 10;
    }
    String area = (String) request.getAttribute("CURRENT_AREA");
    String resource = (String) request.getAttribute("CURRENT_RESOURCE");
    // A missing attribute becomes the text "null" in this key, so such requests all share one
    // entry.
    String requestedUri = area + "/" + resource;
    if (logger.isDebugEnabled()) {
      logger.debug("resource: " + requestedUri);
    }
    
    Object obj = session.getAttribute("PAGE_ITEM");
    Map<String, Integer> pageItems;
    // On the first request of a session a new map is stored with the configured size for this
    // URI.
    if (obj == null) {
      pageItems = new HashMap<String, Integer>(this.pageItems);
      pageItems.put(requestedUri, pageItem);
      session.setAttribute("PAGE_ITEM", pageItems);
    } else {
      pageItems = (Map<String, Integer>) obj;
      Integer lpi = pageItems.get(requestedUri);
      if (lpi == null) {
        // A URI seen for the first time in an existing session starts at the configured size.
        pageItems.put(requestedUri, pageItem);
        session.setAttribute("PAGE_ITEM", pageItems);
      } else {
        // The configured size overrides a different stored value, and the map is written back to
        // the session.
        if (!lpi.equals(pageItem)) {
          pageItems.remove(requestedUri);
          pageItems.put(requestedUri, pageItem);
          session.setAttribute("PAGE_ITEM", pageItems);
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("   paging setted to " + pageItem + " for action: " + requestedUri);
    }
    
    // IMPOSTO L'OGGETTO PER LA PAGINAZIONE
    if (logger.isDebugEnabled()) {
      logger.debug("Setting persistent paging...");
    }
    PaginatedList pagList = new PaginatedList(pageItem);
    if (logger.isDebugEnabled()) {
      logger.debug("   pages to load: " + pageItem);
    }
    String reqStrPage = request.getParameter("page");
    int page = 0;
    if (StringUtils.isNotBlank(reqStrPage)) {
      // Non-numeric input counts as no page.
      page = NumberUtils.toInt(reqStrPage);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("   current page: " + page);
    }
    // Zero or a negative page leaves the list on its first page.
    if (page > 0) {
      pagList.setPageNumber(page);
    }
    // update sorting
    if (getSort() != null && getSort().length() > 0) {
      pagList.setSortItem(getSort());
      pagList.setSortCriterion(getSort());
      // DIRECTION
      if (getDir() != null && getDir().length() > 0) {
        // "asc" becomes "ascending" and "desc" becomes "descending", matching the display tag sort
        // order names.
        pagList.setSortDirection(SortOrderEnum.fromName(getDir() + "ending"));
      }
    }
    request.setAttribute("PAGINATED_LIST", pagList);
    return true;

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

  public Map<String, Integer> getPageItems() {
    return pageItems;
  }

  public void setPageItems(Map<String, Integer> pageItems) {
    this.pageItems = pageItems;
  }

  public Integer getPageItem() {
    return pageItem;
  }

  public void setPageItem(Integer pageItem) {
    this.pageItem = pageItem;
  }

  public PaginatedList getPagList() {
    return pagList;
  }

  public void setPagList(PaginatedList pagList) {
    this.pagList = pagList;
  }

  public int getPage() {
    return page;
  }

  public void setPage(int page) {
    this.page = page;
  }

  public String getSort() {
    return sort;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  public String getDir() {
    return dir;
  }

  public void setDir(String dir) {
    this.dir = dir;
  }

}
