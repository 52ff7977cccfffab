package it.eng.bms.snmp;

/**
 * start may throw any exception; stop and the send methods declare none.
 */
public interface ITrapSender {

	public abstract void start() throws Exception;

	public abstract void stop();

	/**
	 * Invio della trap
	 * @param trap
	 * Trap da inviare
	 */
	public abstract void sendTrap(BaseTrap trap);

	/**
	 * Invio di una trap di cold start
	 * @param info
	 * Informazione descrittiva aggiuntiva alla trap
	 */
	public abstract void sendColdStartTrap(String info);

}
