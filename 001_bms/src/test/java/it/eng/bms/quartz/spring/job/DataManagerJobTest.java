/*
 * Starts quartz-context.xml and lets its scheduled jobs call three stub DAOs. The stubs record the
 * dates they receive in static fields and count down a shared latch. The latch expects four calls:
 * two aggregations, one archive move and one clean. The test then checks that aggregation walks
 * day by day from the day after getLastAgrDate up to today, and it checks the reference dates
 * passed for archiving and cleaning.
 */
package it.eng.bms.quartz.spring.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eng.bms.persistence.spring.jpa.AggregableDAO;
import it.eng.bms.persistence.spring.jpa.ArchivableDAO;
import it.eng.bms.persistence.spring.jpa.CleanableDAO;
import it.eng.bms.persistence.spring.jpa.JpaBaseDAOImpl;
import it.eng.bms.time.TimeUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DataManagerJobTest {

	/**
	 * Static and copy-on-write because scheduler threads add entries while the test thread reads
	 * them. Each entry is start, end and aggregation date.
	 */
	static final List<List<Date>> calls = new CopyOnWriteArrayList<List<Date>>();
	static final CountDownLatch done = new CountDownLatch(4);

	public static class Aggregable extends JpaBaseDAOImpl<Long, Object> implements AggregableDAO<Long, Object> {
		public Date getLastAgrDate() {
			// Three days before today's midnight, which leaves two whole days to aggregate: from
			// -2 to -1 and from -1 to today.
			return TimeUtil.addDays(TimeUtil.getTodayAtMidnight(), -3).getTime();
		}

		public void aggregate(Date startDate, Date endDate, Date aggrDate) {
			calls.add(Arrays.asList(startDate, endDate, aggrDate));
			done.countDown();
		}
	}

	public static class Archivable extends JpaBaseDAOImpl<Long, Object> implements ArchivableDAO<Long, Object> {
		volatile Date refDate;

		public int moveToArc(Date refDate) {
			this.refDate = refDate;
			done.countDown();
			return 1;
		}
	}

	public static class Cleanable extends JpaBaseDAOImpl<Long, Object> implements CleanableDAO<Long, Object> {
		volatile Date refDate;

		public int clean(Date refDate) {
			this.refDate = refDate;
			done.countDown();
			return 1;
		}
	}

	private static Date midnight(int daysFromToday) {
		return TimeUtil.addDays(TimeUtil.getTodayAtMidnight(), daysFromToday).getTime();
	}

	@Test
	public void jobsRunInSpringsSchedulerOnTheirDaos() throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("quartz-context.xml");
		try {
			// Waits up to 20 seconds; false means the DAOs were not called four times.
			assertTrue(done.await(20, TimeUnit.SECONDS));
			// Each day is aggregated with its own start as the aggregation date, in chronological
			// order.
			assertEquals(Arrays.asList(
					Arrays.asList(midnight(-2), midnight(-1), midnight(-2)),
					Arrays.asList(midnight(-1), midnight(0), midnight(-1))), calls);
			// Archiving receives the midnight seven days back, and cleaning receives the midnight
			// thirty days back.
			assertEquals(midnight(-7), context.getBean(Archivable.class).refDate);
			assertEquals(midnight(-30), context.getBean(Cleanable.class).refDate);
		} finally {
			context.close();
		}
	}
}
