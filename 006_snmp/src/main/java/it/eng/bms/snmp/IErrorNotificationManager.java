package it.eng.bms.snmp;

/**
 * Adds overloads that also carry the Throwable behind the event.
 */
public interface IErrorNotificationManager extends INotificationManager{

	/**
	 * 
	 * Notifica evento
	 * @param oid
	 * Codice univoco evento
	 * @param info
	 * Descrizione dell'evento
	 * @param e
	 * Throwable generata dall'eccezione
	 */
	void notify(String oid, String info, Throwable e);

	/**
	 * Notifica evento
	 * @param oid
	 * Codice univoco evento
	 * @param info
	 * Informazione evento
	 * @param infoVars
	 * Informazioni aggiuntive variabili
	 * @param e
	 * Throwable generata dall'eccezione
	 */
	void notify(String oid, String info, String infoVars, Throwable e);
}
