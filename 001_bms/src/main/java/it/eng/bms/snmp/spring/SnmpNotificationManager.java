/*
 * Turns error notifications into SNMP traps. Every notify overload ends in the four-argument form,
 * which drops events switched off in mapping, looks up the trap OID for the notification type in
 * traps, appends the exception text if present, and hands a BaseTrap to the configured
 * ITrapSender. afterPropertiesSet requires traps and trapSender to be set before use.
 */
package it.eng.bms.snmp.spring;

import it.eng.bms.snmp.BaseTrap;
import it.eng.bms.snmp.IErrorNotificationManager;
import it.eng.bms.snmp.ITrapSender;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * SNMP Notification Manager for Spring framework.
 */
public class SnmpNotificationManager implements IErrorNotificationManager, InitializingBean {
    
    static Logger logger = Logger.getLogger(SnmpNotificationManager.class);

	private Map<String, String> traps;
	/**
	 * May stay null, which turns event filtering off entirely.
	 */
	private Map<String, Boolean> mapping;
    private ITrapSender trapSender;

    public void notify(String message, String type) {
        notify(message, type, null, null);
    }

    public void notify(String message, String type, String event) {
        notify(message, type, event, null);
    }
    
    public void notify(String message, String type, Throwable th) {
        notify(message, type, null, th);

    }

    public void notify(String message, String type, String event, Throwable th) {
        if (logger.isInfoEnabled())
            logger.info(new StringBuilder("notify event:").append(event).append(", type:").append(type).append(", message: ").append(message).toString());

        // Filtering applies only when both an event and a mapping are given; an event absent from
        // the mapping counts as disabled, so it must map to true to pass.
        if (event != null && mapping != null) {
        	if(mapping.get(event) == null || !mapping.get(event)){
				logger.warn("event '" + event + "' disabled!");
        		return;
        	}
        }
        
        if(th != null){
        	if (logger.isDebugEnabled())
				logger.debug("exception: " + th.getClass().getCanonicalName());
        }
        else{
        	if (logger.isDebugEnabled())
        		logger.debug("exception: " + th);
        }
        
        String oid = traps.get(type);
        // A type with no OID, or an empty one, sends nothing and logs nothing.
        if (StringUtils.isNotEmpty(oid)) {
            if (th != null)
                message = new StringBuilder(message).append(" [ex:").append(th.toString()).append("]").toString();

            BaseTrap trap = new BaseTrap(oid, message);
            trapSender.sendTrap(trap);

            if (logger.isInfoEnabled())
                logger.info(new StringBuilder("sent trap with OID: ").append(oid).append(" and text:").append(trap.toString()).toString());
        }
	}

    public Map<String, String> getTraps() {
        return traps;
    }

    public void setTraps(Map<String, String> traps) {
        this.traps = traps;
    }

    public void afterPropertiesSet() throws Exception {
        Assert.notNull(traps, "traps must be set");
        Assert.notNull(trapSender, "'trapSender' must be set");
    }

	public void setMapping(Map<String, Boolean> mapping) {
		this.mapping = mapping;
	}

	public Map<String, Boolean> getMapping() {
		return mapping;
	}
	
	public ITrapSender getTrapSender() {
		return trapSender;
	}

	public void setTrapSender(ITrapSender trapSender) {
		this.trapSender = trapSender;
	}
}
