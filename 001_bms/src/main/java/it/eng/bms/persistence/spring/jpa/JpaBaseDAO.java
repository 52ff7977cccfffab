/*
 * Generic DAO contract over key K and entity E for listing, paging, lookup, counting, create,
 * update and delete, implemented by JpaBaseDAOImpl with JPA.
 */
package it.eng.bms.persistence.spring.jpa;

import java.util.List;

public interface JpaBaseDAO<K, E> {
    
	List<E> findAll();
	
	List<E> findAll(String orderBy);
	
    List<E> findAll(int maxResults, String orderBy);
    
    List<E> findAll(Paging paging, String orderBy);
    
    E findByPK(K pk);
    
    E findByPKWithLock(K pk);
    
    long count();
    
    void create(E theEntity);
    
    /**
     * In JpaBaseDAOImpl the entity is persisted, flushed and then detached.
     */
    void createAndReuse(E theEntity);
    
    void update(E theEntity);
    
    void delete(E theEntity);
    
    void deleteByPK(K pk);
}
