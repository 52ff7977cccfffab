/*
 * Extends the base DAO with clean, which takes a reference date and returns an int.
 */
package it.eng.bms.persistence.spring.jpa;

import java.util.Date;

public interface CleanableDAO<K, E> extends JpaBaseDAO<K, E> {
    
    public int clean(Date refDate);
}
