/*
 * Builds an SNMPv1 enterprise-specific trap PDU from a list of text variables, optionally extended
 * with exception details by the constructors. Callers set the enterprise and application OIDs
 * first, then call buildPdu, which reads both to form the variable-binding OIDs and the enterprise
 * OID. The same pass records the raw variables for toString.
 */
package it.eng.bms.snmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class BaseTrap implements Serializable {

	private static final long serialVersionUID = 7643090657336690890L;

	private static final String ENT_PREFIX_OID = ".1.3.6.1.4.1."; // ad oggi
																	// fissato

	private PDUv1 pdu;
	private List<String> vars = new ArrayList<String>();
	private String oid;
	private String applicationOID;
	private String enterpriseOID;
	private StringBuffer toStringBuffer = new StringBuffer("TRAP:");

	public BaseTrap(String oid) {
		this.oid = oid;
		pdu = new PDUv1();
		// The PDU timestamp is seconds since the epoch, not milliseconds.
		pdu.setTimestamp((System.currentTimeMillis()) / 1000);
		// V1TRAP (0xA4) is the SNMPv1 Trap PDU type.
		pdu.setType(PDU.V1TRAP); // Trap
		pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		pdu.setSpecificTrap(1);
	}
	
	public BaseTrap(String oid, String info) {
		this(oid);
		this.vars.add(info);
	}
	
	
	public void buildPdu() {		
		// With enterpriseOID "9999", applicationOID "5" and oid "12", every binding gets
		// ".1.3.6.1.4.1.9999.3.1.0" and the enterprise becomes ".1.3.6.1.4.1.9999.2.5.12"; unset
		// OIDs become "null" in the text.
		addVariables(".3.1.0");
		// oid specifico
		pdu.setEnterprise(new OID(new StringBuilder(ENT_PREFIX_OID).append(enterpriseOID).append(".2.").append(applicationOID)
				.append(".").append(oid).toString()));
	}

	public BaseTrap(String oid, List<String> vars) {
		this(oid);
		// The caller's list is kept by reference, so later changes to it show up in the trap.
		this.vars = vars;
	}

	public BaseTrap(String oid, String info, Throwable t) {
		this(oid);

		vars.add(info);
		vars.add(new StringBuilder("EXCEPTION NAME:").append(t.getClass().getName()).toString());
		vars.add(new StringBuilder("EXCEPTION MESSAGE:").append(t.getMessage()).toString());
		// A null cause is appended as the text "null".
		vars.add(new StringBuilder("EXCEPTION CAUSE:").append(t.getCause()).toString());
		
	}

	public BaseTrap(String oid, List<String> vars, Throwable t) {
		this(oid);

		// The exception entries below are appended to the caller's own list.
		this.vars = vars;

		this.vars.add(new StringBuilder("EXCEPTION NAME:").append(t.getClass().getName()).toString());
		this.vars.add(new StringBuilder("EXCEPTION MESSAGE:").append(t.getMessage()).toString());
		this.vars.add(new StringBuilder("EXCEPTION CAUSE:").append(t.getCause()).toString());
	}

	/**
	 * Each call adds every variable again, so calling buildPdu twice duplicates the bindings and
	 * the bracketed text.
	 */
	protected void addVariables(String oid) {
		toStringBuffer.append("[");
		for (String var : vars) {
			VariableBinding infoVB = new VariableBinding(
					new OID(new StringBuilder(ENT_PREFIX_OID).append(enterpriseOID).append(".").append(oid).toString()));
			// filtro caratteri ascii
			infoVB.setVariable(new OctetString(TrapSenderHelper.filterNotAsciiChars(var)));
			pdu.add(infoVB);
			// toString records the unfiltered value, while the PDU holds the ASCII-filtered one.
			toStringBuffer.append(var);
		}
		toStringBuffer.append("],");
	}

	public void setSourceAddress(String address) {
		pdu.setAgentAddress(new IpAddress(address));
	}

	public PDUv1 getPdu() {
		return pdu;
	}

	@Override
	public String toString() {
		return toStringBuffer.toString();
	}

	public void setEnterpriseOID(String enterpriseOID) {
		this.enterpriseOID = enterpriseOID;
	}

	public String getEnterpriseOID() {
		return enterpriseOID;
	}

	public String getApplicationOID() {
		return applicationOID;
	}

	public void setApplicationOID(String applicationOID) {
		this.applicationOID = applicationOID;
	}

}
