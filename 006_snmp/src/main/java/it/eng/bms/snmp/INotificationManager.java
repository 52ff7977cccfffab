package it.eng.bms.snmp;

/**
 * Sends system events, each identified by its event code.
 */
public interface INotificationManager {
	/**
	 * Notificazione evento sistema.
	 * @param oidGruppo
	 * Codice univoco evento
	 * @param info
	 * Descrizione dell'evento.
	 */
	void notify(String oidGruppo, String info);

	void notify(String oid, String infoPadded, String infoVars);
}
