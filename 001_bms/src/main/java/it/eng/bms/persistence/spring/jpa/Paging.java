package it.eng.bms.persistence.spring.jpa;

/**
 * Consente di gestire un recupero dati impaginato
 *
 */
public class Paging {

	private int currentPage;
	private int itemsPerPage;
    private int itemsCount;
	
	/**
	 * Il costruttore è <i>protetto</i> perché si vuole utilizzare il metodo di creazione
	 * {@link #create(int, int)}, che verifica i parametri
	 */
	protected Paging(int currentPage, int itemsPerPage) {
		this.currentPage = currentPage;
		this.itemsPerPage = itemsPerPage;
	}
	
	public static Paging create(int currentPage, int itemsPerPage) {
		// Both values must be at least 1. For example, page 3 with 10 items per page gives first
		// result 20.
		if (currentPage < 1) {
			throw new IllegalArgumentException("currentPage must be >0");
		}
		if (itemsPerPage < 1) {
			throw new IllegalArgumentException("itemsPerPage must be >0");
		}
		return new Paging(currentPage, itemsPerPage);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}
	
	public int getFirstResult() {
		// The offset is 0-based: page 1 starts at row 0.
		return itemsPerPage*(currentPage-1);
	}

	public int getItemsCount() {
		return itemsCount;
	}

	public void setItemsCount(int itemsCount) {
		this.itemsCount = itemsCount;
	}
	
	/**
	 * aggiusta un eventuale valore di pagina corrente che va oltre gli effettivi elementi
	 */
	public void adjustCurrentPage() {
		// itemsCount must be set first. With no items the page becomes 1. Example: 25 items, 10
		// per page, page 5 gives offset 40, which is at or beyond 25, so the page becomes 25/10 =
		// 2, plus 1 for the remainder, giving 3.
		if (itemsCount < 1) {
			currentPage = 1;
		} else if (itemsCount <= getFirstResult()) {
			currentPage = itemsCount/itemsPerPage;
			if ((itemsCount % itemsPerPage) > 0) {
				currentPage++;
			}
		}
	}

}
