/*
 * Checks how BaseTrap turns a trap id, an enterprise OID and an application OID into an SNMPv1
 * enterprise-specific trap PDU, and how TrapSenderHelper.filterNotAsciiChars cleans the texts it
 * carries. The OIDs and the source address are set before buildPdu, which fills the PDU that
 * getPdu returns.
 */
package it.eng.bms.snmp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class BaseTrapTest {

	/**
	 * Every binding must use the same fixed OID, so only the order and text of the values tell
	 * bindings apart.
	 */
	private static List<String> texts(PDU pdu) {
		List<String> texts = new ArrayList<String>();
		for (VariableBinding vb : pdu.getVariableBindings()) {
			assertEquals(new OID("1.3.6.1.4.1.1234.3.1.0"), vb.getOid());
			texts.add(vb.getVariable().toString());
		}
		return texts;
	}

	@Test
	public void buildPduGivesEnterpriseOidAndOneBindingPerString() {
		BaseTrap trap = new BaseTrap("7", Arrays.asList("uno", "perch\u00e9\tdue"));
		trap.setEnterpriseOID("1234");
		trap.setApplicationOID("5");
		trap.buildPdu();
		PDUv1 pdu = trap.getPdu();
		assertEquals(PDU.V1TRAP, pdu.getType());
		assertEquals(PDUv1.ENTERPRISE_SPECIFIC, pdu.getGenericTrap());
		// Enterprise "1234", application "5" and trap id "7" are joined into an enterprise OID
		// ending in 1234.2.5.7.
		assertEquals(new OID("1.3.6.1.4.1.1234.2.5.7"), pdu.getEnterprise());
		// The bindings carry filtered text, é becoming e' and the tab dropped, while toString
		// below shows the raw strings joined inside brackets.
		assertEquals(Arrays.asList("uno", "perche'due"), texts(pdu));
		assertEquals("TRAP:[unoperch\u00e9\tdue],", trap.toString());
	}

	@Test
	public void exceptionConstructorAddsNameMessageAndCause() {
		// After the message this constructor adds bindings for the exception's class name, its
		// message and its cause's toString, in that order.
		BaseTrap trap = new BaseTrap("9", "failed", new IllegalStateException("boom", new RuntimeException("root")));
		trap.setEnterpriseOID("1234");
		trap.setApplicationOID("1");
		trap.setSourceAddress("127.0.0.1");
		trap.buildPdu();
		assertEquals(Arrays.asList("failed",
				"EXCEPTION NAME:java.lang.IllegalStateException",
				"EXCEPTION MESSAGE:boom",
				"EXCEPTION CAUSE:java.lang.RuntimeException: root"), texts(trap.getPdu()));
		// The source address becomes the agent address of the v1 PDU.
		assertEquals("127.0.0.1", trap.getPdu().getAgentAddress().toString());
	}

	@Test
	public void filterRewritesAccentedVowelsAndDropsNonPrintables() {
		assertEquals("perche'", TrapSenderHelper.filterNotAsciiChars("perch\u00e9\t"));
		// Accented a, e and u also become the vowel plus an apostrophe, while the newline and ©
		// are dropped.
		assertEquals("e' la citta' piu' bella", TrapSenderHelper.filterNotAsciiChars("\u00e8 la citt\u00e0\n pi\u00f9 bella\u00a9"));
	}
}
