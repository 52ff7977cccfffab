package it.eng.bms.persistence.spring.jpa;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.annotation.Transactional;

public class JpaBaseDAOImpl<K, E> implements JpaBaseDAO<K, E> {
	
    private EntityManagerFactory entityManagerFactory;
    
	public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}
    
    protected EntityManager getEntityManager() {
        // Returns the EntityManager bound to the current Spring transaction. The protected helpers
        // carry no @Transactional and rely on the caller's transaction.
        return EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory);
    }
	
	protected Class<E> entityClass;
	
	/**
     * It determines the entity class
     */	
	@SuppressWarnings("unchecked")
	public JpaBaseDAOImpl() {
        // Only works when the concrete class directly extends JpaBaseDAOImpl with concrete type
        // arguments, e.g. extends JpaBaseDAOImpl<Long, Foo>. A raw or intermediate generic
        // subclass makes this cast throw ClassCastException. Index 1 is E; index 0 is K.
        ParameterizedType genericSuperclass = (ParameterizedType) getClass().getGenericSuperclass();
    	this.entityClass = (Class<E>) genericSuperclass.getActualTypeArguments()[1];
	}

	/**
	 * Throws IllegalArgumentException naming the null attribute.
	 */
	protected final void checkNotNull(Object attribute, String name) {
		if (attribute == null) {
			throw new IllegalArgumentException("attributo '" + name + "' nullo non ammesso");
		}
	}
	
	protected final E findSingle(String query) {
		try {
	        EntityManager entityManager = getEntityManager();
	        Query q = entityManager.createQuery(query);
	        // Limiting to one row keeps getSingleResult from failing when several rows match.
	        // Which row comes back then depends on the query's ordering. No row gives null.
	        q.setMaxResults(1);
	    	return (E) q.getSingleResult();
 		} catch (NoResultException ex) {
			return null;
		}
	}

	protected final E findSingle(String query, Object ...values) {
		return findSingle(false, query, values);
	}

	protected final E findSingle(boolean skipNulls, String query, Object ...values) {
		try {
        	EntityManager entityManager = getEntityManager();
	    	Query q = entityManager.createQuery(query);
	    	q.setMaxResults(1);
	    	setParameters(1, q, values, skipNulls);
	    	return (E) q.getSingleResult();
		} catch (NoResultException ex) {
			return null;
		}
	}
	
	protected final List<E> findMulti(String query) {
        EntityManager entityManager = getEntityManager();
    	Query q = entityManager.createQuery(query);
    	return q.getResultList();
	}

	protected final List<E> findMulti(String query, Object ...values) {
		return findMulti(false, query, values);
	}

	protected final List<E> findMulti(int maxResults, String query, Object ...values) {
		return findMulti(false, maxResults, query, values);
	}

	protected final List<E> findMulti(boolean skipNulls, String query, Object ...values) {
        EntityManager entityManager = getEntityManager();
		Query q = entityManager.createQuery(query);
		setParameters(1, q, values, skipNulls);
		return q.getResultList();
	}

	protected final List<E> findMulti(boolean skipNulls, int maxResults, String query, Object ...values) {
		// A negative maxResults means no limit. Zero throws, because Paging.create rejects it.
		return findMulti(skipNulls, (maxResults < 0 ? null : Paging.create(1, maxResults)), query, values);
	}

	protected final List<E> findMulti(boolean skipNulls, Paging paging, String query, Object ...values) {
        EntityManager entityManager = getEntityManager();
		Query q = entityManager.createQuery(query);
		if (paging != null) {
			q.setFirstResult(paging.getFirstResult());
			q.setMaxResults(paging.getItemsPerPage());
		}
		setParameters(1, q, values, skipNulls);
		return q.getResultList();
	}
	
	/**
	 * Recupera i valori secondo la modalità di paginazione definita da un opportuno oggetto {@link Paging},
	 * quando indicato.
	 * 
	 * @param skipNullValues indica se scartare i valori <code>null</code> forniti, utili per filtri
	 * @param paging oggetto contenente i parametri di paginazione: se <code>null</code>, il recupero non è limitato
	 * @param whereCondition condizione aggiuntiva alla WHERE in interrogazione (senza il "WHERE"!): se <code>null</code>, non è aggiunta 
	 * @param orderBy espressione SQL aggiuntiva alla ORDER BY in interrogazione (senza il "ORDER BY"!): se <code>null</code>, non è aggiunta
	 * @param values valori da utilizzare nella whereCondition
	 * @return un oggetto {@link List} di tipo {@link E} contenente gli oggetti recuperati
	 */
	protected final List<E> findMultiAndCount(boolean skipNullValues, Paging paging, 
			String whereCondition, String orderBy, Object... values) {
		
        // valuta se serve svolgere una query di conteggio (solo per paging)
        EntityManager entityManager = getEntityManager();
		Query q = null;
		if (paging != null) {
			// The count runs before the page query because adjustCurrentPage below relies on
			// itemsCount. The long result is narrowed to int.
			q = entityManager.createQuery(
					"SELECT COUNT(*) FROM " + entityClass.getSimpleName()
					+ (whereCondition != null ? (" WHERE " + whereCondition) : ""));
			setParameters(1, q, values, skipNullValues);
			long count = (Long) q.getSingleResult();
			paging.setItemsCount((int) count);
		}
		// determina la query vera e propria
		q = entityManager.createQuery(
				"FROM " + entityClass.getSimpleName()
				+ (whereCondition != null ? (" WHERE " + whereCondition) : "")
				+ (orderBy != null ? (" ORDER BY " + orderBy) : ""));
		if (paging != null) {
			 // Clamps a page beyond the last one before computing the offset, so a stale page
			 // number still returns the last page instead of an empty list.
			 paging.adjustCurrentPage();
			 q.setFirstResult(paging.getFirstResult());
			 q.setMaxResults(paging.getItemsPerPage());
		}
		setParameters(1, q, values, skipNullValues);
		return q.getResultList();
	}

	protected final int callForUpdate(boolean skipNulls, String callString, Object ...values) {
        EntityManager entityManager = getEntityManager();
		// Native SQL with positional parameters; it returns the affected row count.
		Query q = entityManager.createNativeQuery(callString);
		setParameters(1, q, values, skipNulls);
		return q.executeUpdate();		
	}
	
	protected int update(String query, Object ...values) {
		return update(false, query, values);
	}
	
	protected int update(boolean skipNulls, String query, Object ...values) {
        EntityManager entityManager = getEntityManager();
		Query q = entityManager.createQuery(query);
		setParameters(1, q, values, skipNulls);
		return q.executeUpdate();
	}

    protected int delete(String condition, Object ...values) {
    	return delete(false, condition, values);
    }

    protected int delete(boolean skipNulls, String condition, Object ...values) {
    	return update(skipNulls,
    			"DELETE FROM " + entityClass.getSimpleName()
    			+ (condition != null ? (" WHERE " + condition) : ""),
    			values);
    }

    @Transactional
    public List<E> findAll() {
        return findAll(null);
    }

    @Transactional
    public List<E> findAll(String orderBy) {
        // Every query built from entityClass.getSimpleName() assumes the JPQL entity name equals
        // the simple class name.
        return findMulti("FROM " + entityClass.getSimpleName() + getOrderBy(orderBy));
    }
    
    @Transactional
    public List<E> findAll(int maxResults, String orderBy) {
        // maxResults must be at least 1, or Paging.create throws. Because paging is non-null, this
        // also runs a COUNT query.
        return findAll(Paging.create(1, maxResults), orderBy);
    }
    
    @Transactional
    public List<E> findAll(Paging paging, String orderBy) {
    	return findMultiAndCount(false, paging, null, orderBy);
    }
    
    @Transactional
    public E findByPK(K pk) {    	
		try {
	        EntityManager entityManager = getEntityManager();
			// find returns null for a missing key, so this yields null rather than throwing.
			return entityManager.find(entityClass, pk);
		} catch (NoResultException ex) {
		}

		return null;
    }

    @Transactional
    public E findByPKWithLock(K pk) {
		try {
	        EntityManager entityManager = getEntityManager();
			E entity = entityManager.find(entityClass, pk);
			if (entity != null) {
				// Refreshing with PESSIMISTIC_WRITE reloads the row and locks it until the
				// surrounding transaction ends.
				entityManager.refresh(entity, LockModeType.PESSIMISTIC_WRITE);
			}
			return entity;
		} catch (NoResultException ex) {
			;
		}
		return null;
    }

    /**
     * Conta gli elementi della tabella; l'elenco degli elementi, eventualmente
     * in forma paginata, si ottiene con {@link #findAll(Paging, String)}
     */
	@Transactional
	public long count() {
		return count(null);
	}

	/**
	 * Svolge un conteggio dei valori senza usare {@link Paging}, secondo eventuale condizione aggiuntiva (da comporre nella
	 * espressione HQL con un "WHERE xxx")
	 * <p>
	 * A differenza di {@link #count(boolean, String, Object...)}, non scarta eventuali valori <code>null</code>.
	 * 
	 * @return il conteggio richiesto, 0 se la query non restituisce risultati
	 */
	protected long count(String whereCondition, Object... values) {
		try {
	        EntityManager entityManager = getEntityManager();
			Query q = entityManager.createQuery(
					"SELECT COUNT(*) FROM " + entityClass.getSimpleName()
					+ (whereCondition != null ? (" where " + whereCondition) : ""));
			setParameters(1, q, values, false);
			return (Long) q.getSingleResult();
		} catch (NoResultException ex) {
			return 0;
		}
	}
	
	/**
	 * Svolge un conteggio dei valori senza usare {@link Paging}, secondo eventuale condizione aggiuntiva (da comporre nella
	 * espressione HQL con un "WHERE xxx")
	 * <p>
	 * Questo metodo consente di scegliere se scartare o meno eventuali valori nulli passati come parametri.
	 * 
	 * @param skipNullValues indica se scartare i valori <code>null</code>
	 * @return il conteggio richiesto, 0 se la query non restituisce risultati
	 */
	protected long count(boolean skipNullValues, String whereCondition, Object... values) {
		try {
	        EntityManager entityManager = getEntityManager();
			Query q = entityManager.createQuery(
					"SELECT COUNT(*) FROM " + entityClass.getSimpleName()
					+ (whereCondition != null ? (" WHERE " + whereCondition) : ""));
			setParameters(1, q, values, skipNullValues);
			return (Long) q.getSingleResult();
		} catch (NoResultException ex) {
			return 0;
		}
	}

	@Transactional
	public void create(E theEntity) {
        EntityManager entityManager = getEntityManager();
		entityManager.persist(theEntity);
	}

	@Transactional
	public void createAndReuse(E theEntity) {
        EntityManager entityManager = getEntityManager();
		entityManager.persist(theEntity);
		// The flush forces the INSERT now, so generated values and constraint errors surface here.
		// The detach means later changes to the object are not written automatically.
		entityManager.flush();
		entityManager.detach(theEntity);
	}

	@Transactional
	public void update(E theEntity) {
        EntityManager entityManager = getEntityManager();
		// A managed entity is written at flush without any call. merge returns a managed copy, and
		// the argument itself stays detached.
		if (!entityManager.contains(theEntity)) {
			entityManager.merge(theEntity);
		}
	}

	@Transactional
	public void delete(E theEntity) {
        EntityManager entityManager = getEntityManager();
		if (!entityManager.contains(theEntity)) {
			// remove only accepts managed instances, so a detached entity is merged first. A merge
			// failure reaches the caller.
			theEntity = entityManager.merge(theEntity);
		}
		if (theEntity != null) {
			entityManager.remove(theEntity);
		}
	}

	@Transactional
	public void deleteByPK(K pk) {
        EntityManager entityManager = getEntityManager();
		E theEntity = entityManager.find(entityClass, pk);
		// A missing key is a no-op.
		if (theEntity != null) {
			entityManager.remove(theEntity);
		}
	}
	
	/*
     * Utility methods
     */

	/**
	 * Imposta eventuali parametri (a partire dalla posizione <code>startCount</code>); gli array
	 * sono elaborati ricorsivamente
	 * 
	 * @param skipNulls indica se scartare i <code>null</code>, secondo il caso
	 */
	protected int setParameters(int startCount, Query query, Object[] values, boolean skipNulls) {
		// With skipNulls the nulls are dropped before numbering, so positional parameters start at
		// ?1 and stay contiguous over the non-null values. The query text must hold exactly that
		// many placeholders. It returns the position after the last value set.
		Object[] actualValues = skipNulls ? discardNullValues(values) : values;
		for (Object value: actualValues) {
			if (isArray(value)) {
				startCount = setParameters(startCount, query, (Object[]) value, skipNulls);
			} else {
				// JPA positional parameters are 1-based; every caller here passes startCount = 1.
				query.setParameter(startCount++, value);
			}
		}
		return startCount;
	}
	
	@SuppressWarnings("unchecked")
	protected Object[] discardNullValues(Object... values) {
		List<Object> params = new ArrayList<Object>(values.length);
		for (Object value: values) {
			if (value != null) {
				params.add(value);
			}
		}
		return params.toArray();
	}

	/**
	 * Costruisce, aggiungendo opportuni alias, una lista di campi SQL <i>qualificati</i>
	 * 
	 * @return gli eventuali campi aggiunti di alias
	 */
	protected String addAlias(String alias, String fields) {
		StringBuffer sb = new StringBuffer(80);
		// Example: alias "a" with fields "id, name" gives "a.id, a.name". The trailing ", " is
		// trimmed below.
		for (String token: fields.split(",", -1)) {
			token = token.trim();
			sb.append(alias).append(".").append(token).append(", ");
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 2);
		}
		return sb.toString();
	}

	/**
	 * Null counts as not an array.
	 */
	public boolean isArray(Object obj) {
		if (obj != null) {
			return obj.getClass().isArray();
		}
		return false;
	}
	
	public Class<E> getEntityClass() {
		return entityClass;
	}
	
	/**
	 * Costruisce, con l'opportuno "ORDER BY", l'elenco indicato (senza controlli di sintassi)
	 * 
	 * @param list espressione pura
	 * @return la stringa completa di "ORDER BY" oppure vuota (se <code>list</code> è <code>null</code>)
	 */
	public String getOrderBy(String list) {
		// For a null list it returns "", so it can always be concatenated.
		return list != null ? " ORDER BY " + list : "";
	}
    
}
