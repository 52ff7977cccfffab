/*
 * Exercises a JpaBaseDAOImpl subclass taken from a Spring context that is built once per class. A
 * single test method runs create, count, sorted and paged reads, locking reads, update and delete
 * against one shared table. Every expected list depends on earlier steps in the same method: five
 * rows are created, one is deleted by entity and one by key, which leaves b, c and e for the final
 * custom query. The DAO is looked up and called only through the ItemFinder interface.
 */
package it.eng.bms.persistence.spring.jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.annotation.Transactional;

public class JpaBaseDAOImplTest {

	public interface ItemFinder extends JpaBaseDAO<Long, Item> {
		List<Item> findByNames(boolean skipNulls, Paging paging, Object... values);
	}

	public static class ItemDAO extends JpaBaseDAOImpl<Long, Item> implements ItemFinder {
		@Transactional
		public List<Item> findByNames(boolean skipNulls, Paging paging, Object... values) {
			// Positional parameters are filled by flattening values, as the assertions at the end
			// show: an array plus one value fill ?1, ?2 and ?3. With skipNulls true, a null among
			// the values is dropped before binding.
			return findMultiAndCount(skipNulls, paging, "name in (?1, ?2) or name = ?3", "name", values);
		}
	}

	private static ClassPathXmlApplicationContext context;
	private static ItemFinder dao;

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext("jpa-context.xml");
		dao = context.getBean("itemDao", ItemFinder.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	private static List<String> names(List<Item> items) {
		List<String> names = new ArrayList<String>();
		for (Item item : items) {
			names.add(item.getName());
		}
		return names;
	}

	@Test
	public void crudAndPagingThroughTransactionalDao() {
		for (String name : new String[] {"c", "a", "e", "b"}) {
			dao.create(new Item(name));
		}
		Item reused = new Item("d");
		dao.createAndReuse(reused);
		// This change after createAndReuse must not reach the database, because the later reads
		// still see "d".
		reused.setName("not saved");

		assertEquals(5, dao.count());
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), names(dao.findAll("name")));
		assertEquals(Arrays.asList("e", "d"), names(dao.findAll(2, "name desc")));
		assertEquals(5, dao.findAll().size());

		// Page 9 of size 2 over five rows lies past the end, so the result is the last page, page
		// 3, holding only "e". The paging object then reports the corrected page and the total of
		// 5.
		Paging paging = Paging.create(9, 2);
		assertEquals(Arrays.asList("e"), names(dao.findAll(paging, "name")));
		assertEquals(3, paging.getCurrentPage());
		assertEquals(5, paging.getItemsCount());
		paging = Paging.create(2, 2);
		assertEquals(Arrays.asList("c", "d"), names(dao.findAll(paging, "name")));

		Item locked = dao.findByPKWithLock(reused.getId());
		assertEquals("d", locked.getName());
		locked.setName("dd");
		dao.update(locked);
		assertEquals("dd", dao.findByPK(reused.getId()).getName());
		// A missing key yields null rather than an exception, and deleteByPK(-1L) below likewise
		// passes silently.
		assertNull(dao.findByPKWithLock(-1L));

		dao.delete(locked);
		assertNull(dao.findByPK(reused.getId()));
		// The first row by name is "a", so deleting it by key leaves b, c and e.
		Item first = dao.findAll("name").get(0);
		dao.deleteByPK(first.getId());
		dao.deleteByPK(-1L);
		assertEquals(Arrays.asList("b", "c", "e"), names(dao.findAll("name")));

		assertEquals(Arrays.asList("b", "c", "e"), names(dao.findByNames(false, null, new String[] {"b", "c"}, "e")));
		// Page 1 of size 2 returns the first two matches, while getItemsCount still counts all
		// three.
		paging = Paging.create(1, 2);
		assertEquals(Arrays.asList("b", "c"), names(dao.findByNames(true, paging, "b", null, "c", "e")));
		assertEquals(3, paging.getItemsCount());
	}
}
