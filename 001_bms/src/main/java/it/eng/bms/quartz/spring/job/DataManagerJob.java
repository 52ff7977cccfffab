/*
 * Runs a scheduled maintenance task on a DAO bean named in the job data: catching up daily
 * aggregation, moving old rows to archive, or deleting old rows. executeInternal reads "beanId"
 * from the merged job data map, fetches that bean from the Spring ApplicationContext stored in the
 * scheduler context under "applicationContext", and dispatches on the DAO interface it implements;
 * archive and clean also read "daysToKeep". As a StatefulJob, the same job is not run concurrently
 * by Quartz. Every failure is logged and swallowed.
 */
package it.eng.bms.quartz.spring.job;

import it.eng.bms.persistence.spring.jpa.AggregableDAO;
import it.eng.bms.persistence.spring.jpa.ArchivableDAO;
import it.eng.bms.persistence.spring.jpa.CleanableDAO;
import it.eng.bms.time.TimeUtil;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.StatefulJob;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DataManagerJob extends QuartzJobBean implements StatefulJob {

	private static final Logger logger = Logger.getLogger(DataManagerJob.class);

	/**
	 * Sposta i dati in ARC
	 * @param archivable
	 * @param daysToKeep
	 */
	private void moveToArc(String jobName, ArchivableDAO archivable, int daysToKeep) {
		Date today = TimeUtil.getTodayAtMidnight().getTime();
		// The cutoff is today's midnight minus daysToKeep days: with daysToKeep 30 it is midnight
		// thirty days ago. Only that date reaches the DAO.
		Date toDate = TimeUtil.addDays(today, -daysToKeep).getTime();

		if (logger.isInfoEnabled()) {
			logger.info(jobName + " - invoking moveToArc() on " + archivable
					+ " with toDate " + toDate + " (daysToKeep " + daysToKeep + ")");
		}

		int affected = archivable.moveToArc(toDate);

		if (logger.isInfoEnabled()) {
			logger.info(jobName + " - moveToArc() on " + archivable
					+ " completed: " + affected + " affected rows");
		}
	}

	/**
	 * Cancella definitivamente i dati
	 * @param cleanable
	 * @param daysToKeep
	 */
	private void clean(String jobName, CleanableDAO cleanable, int daysToKeep) {
		Date today = TimeUtil.getTodayAtMidnight().getTime();
		// Same cutoff rule as moveToArc: daysToKeep 7 gives midnight seven days before today.
		Date toDate = TimeUtil.addDays(today, -daysToKeep).getTime();

		if (logger.isInfoEnabled()) {
			logger.info(jobName + " - invoking clean() on " + cleanable
					+ " with toDate " + toDate + " (daysToKeep " + daysToKeep + ")");
		}

		int affected = cleanable.clean(toDate);

		if (logger.isInfoEnabled()) {
			logger.info(jobName + " - clean() on " + cleanable
					+ " completed: " + affected + " affected rows");
		}
	}

	/**
	 * Effettua l'aggregazione giornaliera dei dati effettivamente mancanti
	 */
	private void aggregateDaily(String jobName, AggregableDAO aggregable) {
		Date fromDate = null;
		Date agrDate = null;

		Date lastAgrDate = aggregable.getLastAgrDate();
		// With no previous aggregation only yesterday is done; otherwise work resumes the day
		// after the last aggregated date, so days missed by earlier runs are caught up.
		if (lastAgrDate == null) {
			agrDate = TimeUtil.getYesterdayAtMidnight().getTime();
		}
		else {
			agrDate = TimeUtil.addDays(lastAgrDate, 1).getTime();
		}

		if (logger.isInfoEnabled()) {
			logger.info(jobName + " - aggregateDaily(): start agrDate '"
					+ agrDate + "' for " + aggregable);
		}

		Date today = TimeUtil.getTodayAtMidnight().getTime();
		// Each pass aggregates one day, from agrDate to agrDate plus one day. Example: a last
		// aggregation three days before today gives passes for two days ago and for yesterday,
		// then stops at today; a last date of yesterday or later gives no pass.
		while (agrDate.before(today)) {
			fromDate = agrDate;
			Date toDate = TimeUtil.addDays(agrDate, 1).getTime();

			if (logger.isInfoEnabled()) {
				logger.info(jobName + " - aggregateDaily(): invoking aggregate() on " + aggregable
						+ " with agrDate '" + agrDate + "', fromDate '" + fromDate + "', toDate '" + toDate + "'");
			}

			aggregable.aggregate(fromDate, toDate, agrDate);
			agrDate = toDate;
		}

		if (logger.isInfoEnabled()) {
			logger.info(jobName + " - aggregateDaily(): no more aggregation needed today on " + aggregable
					 + " (agrDate '" + agrDate + "')");
		}
	}

	protected void executeInternal(JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
		JobDetail jobDetail = jobExecutionContext.getJobDetail();

		if (logger.isDebugEnabled()) {
			logger.debug("executeInternal() per " + jobDetail);
		}

		String jobName = jobDetail.getName();
		try {
			SchedulerContext schedulerContext = jobExecutionContext
					.getScheduler()
					.getContext();

			// Recupero applicationContext
			ApplicationContext applicationContext = (ApplicationContext) schedulerContext.get("applicationContext");

			// Recupero dao da job data map
			JobDataMap jdm = jobExecutionContext.getMergedJobDataMap();
			String beanId = jdm.getString("beanId");

			if (StringUtils.isBlank(beanId)) {
				logger.warn(jobName + " - executeInternal() ignorato: beanId non valorizzato");
				return;
			}

			Object bean = applicationContext.getBean(beanId);
			if (bean == null) {
				logger.warn(jobName + " - executeInternal() ignorato: nessun bean trovato con beanId '"
						+ beanId +"'");
				return;
			}

			// The checks run in this order, so a bean implementing several of these interfaces is
			// only aggregated, or only archived rather than cleaned.
			if (bean instanceof AggregableDAO) {
				aggregateDaily(jobName, (AggregableDAO) bean);
			}
			else if (bean instanceof ArchivableDAO) {
				// getIntFromString parses the stored string; a missing or non-numeric daysToKeep
				// throws and ends in the catch below.
				int daysToKeep = jdm.getIntFromString("daysToKeep");
				moveToArc(jobName, (ArchivableDAO) bean, daysToKeep);
			}
			else if (bean instanceof CleanableDAO) {
				int daysToKeep = jdm.getIntFromString("daysToKeep");
				clean(jobName, (CleanableDAO) bean, daysToKeep);
			}
			else {
				logger.warn(jobName + " - executeInternal() ignorato per dao " + bean
						+ ": tipologia sconosciuta");
				return;
			}
		}
		catch (Throwable t) {
			// Catching Throwable keeps executeInternal from ever throwing, so failures show up
			// only in this error log.
			logger.error(jobName + " - fallito: " + t.getMessage(), t);
		}
	}

}
