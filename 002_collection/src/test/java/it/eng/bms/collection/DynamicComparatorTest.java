/*
 * Sorts lists of DynamicComparator.Bean, or of Holder objects wrapping one, through the static
 * sort overloads and reads the order back as space-separated names. The cases cover several
 * properties with a direction for each, a dotted nested path, the ignore-case flag and null
 * values. They also cover the IllegalArgumentException raised for arrays of different lengths or
 * an unknown property.
 */
package it.eng.bms.collection;

import static org.junit.Assert.assertEquals;

import it.eng.bms.collection.DynamicComparator.Bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DynamicComparatorTest {

	/**
	 * Wrapper whose getPerson getter makes the nested path "person.age" resolvable.
	 */
	public static class Holder {
		private Bean person;

		public Holder(Bean person) {
			this.person = person;
		}

		public Bean getPerson() {
			return person;
		}
	}

	private static String names(List<?> list) {
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			// Unwraps Holder so that both list shapes print the bean names.
			Bean b = (o instanceof Holder) ? ((Holder) o).getPerson() : (Bean) o;
			sb.append(b.getName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void sortsByTwoPropertiesWithMixedDirections() {
		List<Bean> list = new ArrayList<Bean>(Arrays.asList(
				new Bean("a", "Rossi", 30, "M"),
				new Bean("b", "Bianchi", 20, "F"),
				new Bean("c", "Rossi", 50, "M"),
				new Bean("d", "Bianchi", 40, "F")));
		// Surname ascending puts both Bianchi before both Rossi. Age descending then orders each
		// pair, giving d(40), b(20), c(50), a(30).
		DynamicComparator.sort(list, new String[] {"surname", "age"}, new boolean[] {true, false});
		assertEquals("d b c a", names(list));
	}

	@Test
	public void sortsByNestedPathDescending() {
		List<Holder> list = new ArrayList<Holder>(Arrays.asList(
				new Holder(new Bean("x", "S", 1, "M")),
				new Holder(new Bean("y", "S", 3, "M")),
				new Holder(new Bean("z", "S", 2, "M"))));
		DynamicComparator.sort(list, "person.age", false);
		assertEquals("y z x", names(list));
	}

	@Test
	public void ignoreCaseLetsTheNextPropertyDecide() {
		List<Bean> list = new ArrayList<Bean>(Arrays.asList(
				new Bean("a", "rossi", 2, "M"),
				new Bean("b", "Rossi", 1, "M"),
				new Bean("c", "Bianchi", 3, "M")));
		// With case ignored, "rossi" and "Rossi" tie, so age ascending puts b(1) before a(2),
		// after c.
		DynamicComparator.sort(list, new String[] {"surname", "age"}, new boolean[] {true, true}, true);
		assertEquals("c b a", names(list));
		// case-sensitive: uppercase sorts before lowercase
		DynamicComparator.sort(list, "surname", true);
		assertEquals("c b a", names(list));
		// The fourth argument false keeps the comparison case-sensitive, and descending order
		// reverses the list to a, b, c.
		DynamicComparator.sort(list, "surname", false, false);
		assertEquals("a b c", names(list));
	}

	@Test
	public void nullsComeFirstAscendingAndLastDescending() {
		List<Bean> list = new ArrayList<Bean>(Arrays.asList(
				new Bean("a", "Rossi", 1, "M"),
				new Bean("b", null, 2, "M"),
				new Bean("c", "Bianchi", 3, "M")));
		// A null surname sorts before every value in ascending order and after all of them in
		// descending order.
		DynamicComparator.sort(list, "surname", true);
		assertEquals("b c a", names(list));
		DynamicComparator.sort(list, "surname", false);
		assertEquals("a c b", names(list));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesArraysOfDifferentLengths() {
		// An empty list is enough, so the length check happens before any element is compared.
		DynamicComparator.sort(new ArrayList<Bean>(), new String[] {"name", "age"}, new boolean[] {true});
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAnUnknownProperty() {
		// Two elements give the comparator a pair to compare.
		List<Bean> list = new ArrayList<Bean>(Arrays.asList(
				new Bean("a", "Rossi", 1, "M"), new Bean("b", "Rossi", 2, "M")));
		DynamicComparator.sort(list, "missing", true);
	}
}
