package it.eng.bms.collection;

import java.util.Hashtable;

/**
 * Hashtable le cui chiavi String sono confrontate senza tener conto di maiuscole/minuscole
 * in get, put, containsKey e remove: "content-type" trova la chiave "Content-Type".
 * Una put con la stessa chiave scritta diversamente sostituisce la voce esistente.
 */
public class InsensitiveHashtable<K, V> extends Hashtable<K, V> {

	private static final long serialVersionUID = -3425108740254811571L;

	/**
	 * Ritorna la chiave memorizzata equivalente a key, oppure key stessa se non presente
	 */
	private synchronized Object findKey(Object key) {
		if (key instanceof String && !super.containsKey(key)) {
			for (K storedKey : keySet()) {
				if (storedKey instanceof String && ((String) storedKey).equalsIgnoreCase((String) key)) {
					return storedKey;
				}
			}
		}
		return key;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(findKey(key));
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(findKey(key));
	}

	@Override
	public synchronized V put(K key, V value) {
		V previous = super.remove(findKey(key));
		super.put(key, value);
		return previous;
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(findKey(key));
	}
}
