/*
 * Sends SNMPv1 traps over UDP to one community target. Spring calls afterPropertiesSet, which runs
 * start: blank settings get defaults, the target address is parsed, the community target and a
 * UDP-backed Snmp session are built, and a cold-start trap is optionally sent. sendTrap and
 * sendColdStartTrap use that session and target, so they work only after start; destroy calls
 * stop, which closes the session. Send failures surface as a RuntimeException wrapping the
 * IOException.
 */
package it.eng.bms.snmp.spring;

import it.eng.bms.snmp.BaseTrap;
import it.eng.bms.snmp.ITrapSender;
import it.eng.bms.snmp.TrapSenderHelper;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * SNMP Trap Sender for Spring framework.
 */
public class SpringTrapSender implements ITrapSender, InitializingBean, DisposableBean {

	private Logger logger = Logger.getLogger(SpringTrapSender.class);
	private static String DEFAULT_ENTERPRISE_OID="26391";

	private Snmp snmp;
	private CommunityTarget communityTarget;
	/**
	 * Set when the bean is constructed, not when start runs; every trap timestamp counts from this
	 * moment.
	 */
	private final long startTimeMillis = System.currentTimeMillis();

	private String targetAddress;
	private String targetCommunity;
	private String applicationOID;
	private boolean sendColdStartAtStartup = true;
	private String coldStartMessage;
	private String sourceAddress;
	private String enterpriseOID;

	public void destroy() throws Exception {
		stop();
	}

	public void afterPropertiesSet() throws Exception {
		start();
	}

	public void sendTrap(BaseTrap trap) {
		// The configured or defaulted source address and OIDs overwrite whatever the trap carried,
		// so all traps sent through this bean share them.
		trap.setSourceAddress(sourceAddress);
		trap.setApplicationOID(applicationOID);
		trap.setEnterpriseOID(enterpriseOID);

		// Imposto il timestamp sul PDU
		trap.getPdu().setTimestamp((System.currentTimeMillis() - startTimeMillis) / 10);
		trap.buildPdu();
		try {
			snmp.trap(trap.getPdu(), communityTarget);
			if (logger.isDebugEnabled())
				logger.debug("send trap:" + trap);
		} catch (IOException e) {
			// Wrapping makes I/O failures unchecked, so ITrapSender callers get them without a
			// throws clause.
			throw new RuntimeException(e);
		}
	}

	public void sendColdStartTrap(String coldStartMessage) {
		// The cold-start trap is a generic COLDSTART with specific code 0, carrying the message,
		// passed through TrapSenderHelper.filterNotAsciiChars, as its single variable binding.
		final VariableBinding infoVB = new VariableBinding(new OID(".1.3.6.1.4.1.26391.3.1.0"));
		infoVB.setVariable(new OctetString(TrapSenderHelper.filterNotAsciiChars(coldStartMessage)));
		PDUv1 pdu = new PDUv1();
		pdu.setGenericTrap(PDUv1.COLDSTART); //cold start
		pdu.setSpecificTrap(0);
		pdu.add(infoVB);
		// sourceAddress becomes the agent address; start sets it to "localhost" when left blank.
		pdu.setAgentAddress(new IpAddress(sourceAddress));

		// Imposto il timestamp sul PDU
		pdu.setTimestamp((System.currentTimeMillis() - startTimeMillis) / 10);
		try {
			snmp.trap(pdu, communityTarget);
			if (logger.isDebugEnabled())
				logger.debug("send coldStartTrap:" + pdu);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getTargetAddress() {
		return targetAddress;
	}

	public void setTargetAddress(String targetAddress) {
		this.targetAddress = targetAddress;
	}

	public String getTargetCommunity() {
		return targetCommunity;
	}

	public void setTargetCommunity(String targetCommunity) {
		this.targetCommunity = targetCommunity;
	}


	public String getApplicationOID() {
		return applicationOID;
	}

	public void setApplicationOID(String applicationOID) {
		this.applicationOID = applicationOID;
	}

	public boolean isSendColdStartAtStartup() {
		return sendColdStartAtStartup;
	}

	public void setSendColdStartAtStartup(boolean sendColdStartAtStartup) {
		this.sendColdStartAtStartup = sendColdStartAtStartup;
	}

	public String getColdStartMessage() {
		return coldStartMessage;
	}

	public void setColdStartMessage(String coldStartMessage) {
		this.coldStartMessage = coldStartMessage;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public String getEnterpriseOID() {
		return enterpriseOID;
	}

	public void setEnterpriseOID(String enterpriseOID) {
		this.enterpriseOID = enterpriseOID;
	}

	public void start () throws Exception {
		// Blank settings are replaced in the fields themselves, so later getters return the
		// defaults: targetAddress becomes udp:localhost/162, targetCommunity public,
		// applicationOID 1.
		if (logger.isInfoEnabled())
			logger.info("Initializing " + this.getClass().getSimpleName() + "...");
		
		// Valori di default per le proprieta' non valorizzate

		if(StringUtils.isBlank(targetAddress)) targetAddress = "udp:localhost/162";
		if (logger.isDebugEnabled()) logger.debug("targetAddress: "+targetAddress);

		if(StringUtils.isBlank(targetCommunity)) targetCommunity = "public";
		if (logger.isDebugEnabled()) logger.debug("targetCommunity: "+targetCommunity);

		if(StringUtils.isBlank(sourceAddress)) sourceAddress = "localhost";
		if (logger.isDebugEnabled()) logger.debug("sourceAddress: "+sourceAddress);

		if(StringUtils.isBlank(coldStartMessage)) coldStartMessage = "Application Started";
		if (logger.isDebugEnabled()) logger.debug("coldStartMessage: "+coldStartMessage);

		if(StringUtils.isBlank(applicationOID)) applicationOID = "1";
		if (logger.isDebugEnabled()) logger.debug("applicationOID: "+applicationOID);

		if(StringUtils.isBlank(enterpriseOID)) enterpriseOID = DEFAULT_ENTERPRISE_OID;
		if (logger.isDebugEnabled()) logger.debug("enterpriseOID: "+enterpriseOID);

		Address target = GenericAddress.parse(targetAddress);
		// GenericAddress.parse yields null for text it cannot parse, which stops startup with the
		// expected format in the message.
		if (target == null)
			throw new RuntimeException("targetAddress " + targetAddress +
					" is not valid! Valid pattern udp:<ip>/<port> (ex. udp:192.168.1.5/162)");

		communityTarget = new CommunityTarget(target, new OctetString(targetCommunity));
		// Version 1 matches the PDUv1 built for cold-start traps.
		communityTarget.setVersion(SnmpConstants.version1);

		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
		snmp = new Snmp(transport);

		// This send happens inside start, so a failure here propagates out of afterPropertiesSet.
		if (sendColdStartAtStartup)
			sendColdStartTrap(coldStartMessage);

		if (logger.isDebugEnabled())
			logger.debug("cold start sent");

		if (logger.isInfoEnabled())
			logger.info(this.getClass().getSimpleName() + " successfully initialized");
	}

	public void stop() {

		// snmp is still null if start never reached session creation; stop then only logs.
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				// A close failure is rethrown unchecked, out of destroy.
				throw new RuntimeException(e);
			}
		}
		if (logger.isInfoEnabled())
			logger.info(this.getClass().getSimpleName() + " stop");
	}

}
