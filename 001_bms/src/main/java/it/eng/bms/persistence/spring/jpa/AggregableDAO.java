/*
 * Extends the base DAO with aggregate over a start and end date, tagged with an aggregation date,
 * plus getLastAgrDate.
 */
package it.eng.bms.persistence.spring.jpa;

import java.util.Date;

public interface AggregableDAO<K, E> extends JpaBaseDAO<K, E> {
        
    public void aggregate(Date startDate, Date endDate, Date aggrDate);
    
    public Date getLastAgrDate();

}
