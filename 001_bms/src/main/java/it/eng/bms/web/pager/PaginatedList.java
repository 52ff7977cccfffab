/*
 * Carries displaytag's pagination state as plain fields, and the table tag reads the rows, total
 * size, page number, page size and sort settings back through the interface getters.
 * objectsPerPage has no setter, so the size given to the constructor holds for the whole life of
 * the object.
 */
package it.eng.bms.web.pager;

import java.util.List;

import org.displaytag.properties.SortOrderEnum;

/**
 * Lista paginata esterna per displaytag: il controller vi inserisce la pagina caricata
 * (setList, setFullListSize). Le pagine partono da 1.
 */
public class PaginatedList implements org.displaytag.pagination.PaginatedList {

  /**
   * Rows of the current page only; null until setList is called.
   */
  private List list;

  private int pageNumber = 1;

  private int objectsPerPage;

  /**
   * Row count across all pages, as opposed to the size of list; zero until setFullListSize is
   * called.
   */
  private int fullListSize;

  private String sortItem;

  private String sortCriterion;

  /**
   * Null until set, meaning no sort direction has been chosen.
   */
  private SortOrderEnum sortDirection;

  public PaginatedList(int objectsPerPage) {
    this.objectsPerPage = objectsPerPage;
  }

  public List getList() {
    return list;
  }

  public void setList(List list) {
    this.list = list;
  }

  public int getPageNumber() {
    return pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public int getObjectsPerPage() {
    return objectsPerPage;
  }

  public int getFullListSize() {
    return fullListSize;
  }

  public void setFullListSize(int fullListSize) {
    this.fullListSize = fullListSize;
  }

  public void setSortItem(String sortItem) {
    this.sortItem = sortItem;
  }

  public String getSortCriterion() {
    return sortCriterion;
  }

  public void setSortCriterion(String sortCriterion) {
    this.sortCriterion = sortCriterion;
  }

  public SortOrderEnum getSortDirection() {
    return sortDirection;
  }

  public void setSortDirection(SortOrderEnum sortDirection) {
    this.sortDirection = sortDirection;
  }

  /**
   * Nessuna ricerca da identificare.
   */
  public String getSearchId() {
    return null;
  }

}
