package it.eng.bms.collection;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

public final class DynamicComparator implements Comparator, Serializable {

	private static final long serialVersionUID = -671502725036229772L;

	//--------------------------------------------------------------------------
	// Istance properties
	//--------------------------------------------------------------------------

	// nome property da confrontare
	private String[] properties;

	// true se il confronto è di ordine ascendente (crescente)
	private boolean[] sortAsc;

	/**
	 * Se true, non tiene conto delle maiuscole/minuscole durante il confronto.
	 */
	private boolean ignoreCase;

	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------

	/**
	 * Costante usata da compare()
	 */
	public static final int EQUAL = 0;

	public static final int LESS_THAN = -1;

	public static final int GREATER_THAN = 1;

	//--------------------------------------------------------------------------
	// Contructor
	//--------------------------------------------------------------------------

	private DynamicComparator(String property, boolean sortAsc,	boolean ignoreCase) {
		this.properties = new String[] {property};
		this.sortAsc = new boolean[] {sortAsc};
		this.ignoreCase = ignoreCase;
	}
	
	/**
	 * Create a new comparator that works by comparing the list of properties
	 * according to their order of appearance in the list. If a property has index 0 and
	 * it's not possibile to decide which object is smaller and which bigger, then the
	 * property having index 1 is used and so on.  
	 * 
	 * @param properties array contenente le proprietà (NB: si possono usare anche path
	 *   come "x.y.z" e "listProp[2].x.y")
	 * @param sortAsc boolean array avente lo stesso numero di elementi di {@code properties}, ad 
	 *   ogni indice corrisponde il verso del confronto: {@code true} per l'ordine ascendente;
	 *   {@code false} altrimenti
	 * @param ignoreCase se {@code true} e il tipo di {@code properties[]} è una stringa, il
	 *   confronto non tiene conto delle maiuscole/minuscole
	 * 
	 * @throws {@code IllegalArgumentException} Se {@code properties[] == null || sortAsc[] == null} 
	 *   oppure {@code length(properties[]) != length(sortAsc[]}
	 */
	private DynamicComparator(String[] properties, boolean[] sortAsc,
			boolean ignoreCase) {
		// Each property needs exactly one direction flag, because getSortOrder indexes sortAsc
		// with the same index.
		if (properties == null || sortAsc == null || properties.length != sortAsc.length)
			throw new IllegalArgumentException("properties[] length deve " +
					"corrispondere al sortAsc[] length e entrambi non devono essere null");
		
		// The arrays are stored without copying, so a caller that changes them afterwards changes
		// how this comparator orders elements.
		this.properties = properties;
		this.sortAsc = sortAsc;
		this.ignoreCase = ignoreCase;
	}
	
	//--------------------------------------------------------------------------
	// Static methods
	//--------------------------------------------------------------------------
	public static void sort(Collection collection, String property,
			boolean sortAsc) {
		// The collection must actually be a List, or the cast throws ClassCastException. It must
		// also allow its elements to be replaced. Collections.sort is stable, so elements that
		// compare equal keep their relative order.
		Collections.sort((List) collection, new DynamicComparator(property,
				sortAsc, false));
	}

	public static void sort(Collection collection, String property,
			boolean sortAsc, boolean ignoreCase) {
		Collections.sort((List) collection, new DynamicComparator(property,
				sortAsc, ignoreCase));
	}

	/**
	 * Ordina la lista <code>collection<code> usando i multipli livelli di confronto.
	 * Vedi {@link DynamicComparator#DynamicComparator(String[], boolean[], boolean)}.
	 * @param collection
	 * @param properties
	 * @param sortAsc
	 */
	public static void sort(Collection collection, String[] properties, boolean[] sortAsc) {
		Collections.sort((List) collection, new DynamicComparator(properties, sortAsc, false));
	}
	
	/**
	 * Ordina la lista <code>collection<code> usando i multipli livelli di confronto.
	 * Vedi {@link DynamicComparator#DynamicComparator(String[], boolean[], boolean)}.
	 * 
	 * @param collection
	 * @param properties
	 * @param sortAsc
	 * @param boolean ignoreCase Se true e se properties è una stringa, la 
	 * comparazione non tiene conto delle maiuscole/minuscole
	 */
	public static void sort(Collection collection, String[] properties, boolean[] sortAsc, boolean ignoreCase) {
		Collections.sort((List) collection, new DynamicComparator(properties, sortAsc, ignoreCase));
	}
	
	public int compare(Object obj1, Object obj2) {
		try {
			Object value1 = null;
			Object value2 = null;
			
			// Check bean properties, in order of appearance, until a suitable one is found
			for(int n=0;n<properties.length;n++) {					
				value1 = PropertyUtils.getProperty(obj1, properties[n]);
				value2 = PropertyUtils.getProperty(obj2, properties[n]);
				
				// A null value sorts before a non-null one in ascending order and after it in
				// descending order. When both values are null, the next property decides.
				if (value1 == null && value2 != null)
					return -1*getSortOrder(n);
				else if (value1 != null && value2 == null)
					return 1*getSortOrder(n);
				else if(value1 == null && value2 == null) // NB: In this case is not possible to determine the effective order of the two objects
					continue; // nel dubbio proviamo con la successiva property
					
				if(!value1.getClass().equals(value2.getClass())) { 
					return EQUAL; // Rilassiamo il vincolo consentendo diversi, ma non confrontabili, tipi di oggetto
				}
				
				// The class check above guarantees that value2 is also a String, so the cast on
				// the next line cannot fail. For example, "Rossi" and "rossi" then compare equal,
				// and the next property decides.
				if(ignoreCase && value1 instanceof String) {
					value1 = ((String)value1).toLowerCase();
					value2 = ((String) value2).toLowerCase();
				}
				
				// Values that are not Comparable give no order, so the next property is tried.
				if (value1 instanceof Comparable) {
					int order = ((Comparable) value1).compareTo(value2);
					// Multiplying by -1 reverses the natural order for a descending key; for
					// example, a compareTo result of 3 becomes -3.
					order = order * getSortOrder(n);
					if(order != 0) // NB: occhio che compara(value1,value2) restituisce EQUAL se i due ojbect sono diversi ma non confrontabili
						return order; // we determined that the first is either less or more than the second
				}
				else continue; // nel dubbio proviamo con la successiva property
			}
			// This is reached when every property was null on both sides, equal, or not
			// comparable.
			return EQUAL;
		}
		catch(IllegalAccessException ex) {
			// Reflection failures are rethrown unchecked because compare cannot declare checked
			// exceptions. The original exception is kept as the cause.
			throw new IllegalArgumentException("compare failed: " + ex, ex);
		}
		catch(InvocationTargetException ex) {
			throw new IllegalArgumentException("compare failed: " + ex, ex);
		}
		catch(NoSuchMethodException ex) {
			throw new IllegalArgumentException("compare failed: " + ex, ex);
		}
	}
	
	public boolean equals(Object obj) {
		return this == obj;
	}	
	
	/**
	 * Returns 1 for ascending and -1 for descending.
	 */
	private int getSortOrder(int n) {
		return (sortAsc[n] ? 1 : -1);
	}
	
	/**
	 * This is a sample bean whose getters expose the properties "name", "surname", "age" and
	 * "sex". PropertyUtils returns the int age boxed as an Integer, which is Comparable.
	 */
	public static class Bean {
		private String name;
		private String surname;
		private int age;
		private String sex;
		
		public String toString () {
			return name + " " + surname + " " + age + " " + sex;
		}
		
		public Bean (String name, String surname, int age, String sex) {
			super();
			this.name = name;
			this.surname = surname;
			this.age = age;
			this.sex = sex;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getSurname() {
			return surname;
		}

		public void setSurname(String surname) {
			this.surname = surname;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}

		public String getSex() {
			return sex;
		}

		public void setSex(String sex) {
			this.sex = sex;
		}
	}}
