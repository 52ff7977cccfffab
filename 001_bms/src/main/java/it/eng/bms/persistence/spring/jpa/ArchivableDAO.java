/*
 * Extends the base DAO with moveToArc, which takes a reference date and returns an int.
 */
package it.eng.bms.persistence.spring.jpa;

import java.util.Date;

public interface ArchivableDAO<K, E> extends JpaBaseDAO<K, E> {
        
    public int moveToArc(Date refDate);
}
