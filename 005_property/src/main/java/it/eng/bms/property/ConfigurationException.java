package it.eng.bms.property;

/**
 * Errore di configurazione: property mancante o con un valore non valido
 *
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 4617306981364624716L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
