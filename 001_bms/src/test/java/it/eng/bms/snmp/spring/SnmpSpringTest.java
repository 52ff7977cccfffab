/*
 * Checks SpringTrapSender and SnmpNotificationManager against a real SNMP listener bound to a free
 * local UDP port, which queues every PDU it receives. Each test gets a fresh listener and a fresh
 * sender. The sender points at the listener's port and is destroyed after the test. Traps are
 * matched by generic type, enterprise OID and first variable. The queue is polled with a timeout,
 * so a trap that never arrives gives null instead of blocking.
 */
package it.eng.bms.snmp.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import it.eng.bms.snmp.BaseTrap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpSpringTest {

	private final BlockingQueue<PDUv1> received = new LinkedBlockingQueue<PDUv1>();
	private Snmp listener;
	private int port;
	private SpringTrapSender sender;

	@Before
	public void listen() throws Exception {
		// Port 0 lets the system pick any free port, and the actual port is read back after
		// listen.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		listener = new Snmp(transport);
		listener.addCommandResponder(new CommandResponder() {
			public void processPdu(CommandResponderEvent event) {
				// Hands each PDU from the SNMP receiving side to the test thread through the
				// blocking queue.
				received.add((PDUv1) event.getPDU());
			}
		});
		listener.listen();
		port = transport.getListenAddress().getPort();

		sender = new SpringTrapSender();
		sender.setTargetAddress("udp:127.0.0.1/" + port);
		sender.setEnterpriseOID("4321");
		sender.setApplicationOID("9");
		// Contains a non-ASCII é, and the cold start check expects it rendered as "perche'".
		sender.setColdStartMessage("avvio perch\u00e9");
	}

	@After
	public void close() throws Exception {
		sender.destroy();
		listener.close();
	}

	private PDUv1 next() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void startSendsColdStartAndSendTrapUsesTheConfiguredOids() throws Exception {
		// afterPropertiesSet starts the sender, which by default sends a cold start trap at once.
		sender.afterPropertiesSet();
		PDUv1 coldStart = next();
		assertEquals(PDUv1.COLDSTART, coldStart.getGenericTrap());
		// The cold start variable uses a fixed OID that is not built from the configured
		// enterprise OID 4321.
		assertEquals(new OID("1.3.6.1.4.1.26391.3.1.0"), coldStart.get(0).getOid());
		assertEquals("avvio perche'", coldStart.get(0).getVariable().toString());

		sender.sendTrap(new BaseTrap("7", "testo"));
		PDUv1 trap = next();
		assertEquals(PDUv1.ENTERPRISE_SPECIFIC, trap.getGenericTrap());
		// Enterprise-specific traps are built from the prefix 1.3.6.1.4.1, then the enterprise OID
		// 4321, then 2, then the application OID 9, then the trap id 7.
		assertEquals(new OID("1.3.6.1.4.1.4321.2.9.7"), trap.getEnterprise());
		assertEquals("testo", trap.get(0).getVariable().toString());
	}

	@Test
	public void anUnparsableTargetAddressStopsTheStart() {
		// start itself fails on an address it cannot parse.
		sender.setTargetAddress("not an address");
		try {
			sender.start();
			fail("bad target address accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void notificationManagerMapsFiltersAndAppendsTheException() throws Exception {
		sender.setSendColdStartAtStartup(false);
		sender.afterPropertiesSet();
		SnmpNotificationManager manager = new SnmpNotificationManager();
		Map<String, String> traps = new HashMap<String, String>();
		traps.put("ERROR", "5");
		manager.setTraps(traps);
		Map<String, Boolean> mapping = new HashMap<String, Boolean>();
		mapping.put("db.on", Boolean.TRUE);
		mapping.put("db.off", Boolean.FALSE);
		manager.setMapping(mapping);
		manager.setTrapSender(sender);
		manager.afterPropertiesSet();

		// With no mapping key, the notification goes out with the trap id mapped from the "ERROR"
		// type, here 5.
		manager.notify("giu'", "ERROR");
		PDUv1 trap = next();
		assertEquals(new OID("1.3.6.1.4.1.4321.2.9.5"), trap.getEnterprise());
		assertEquals("giu'", trap.get(0).getVariable().toString());

		// Of these four calls only the last is expected to send. A key mapped to false, an unknown
		// key and a type with no trap id are all dropped. The exception's toString is appended in
		// brackets after " [ex:".
		manager.notify("spento", "ERROR", "db.off");
		manager.notify("ignoto", "ERROR", "db.unknown");
		manager.notify("nessun tipo", "WARNING");
		manager.notify("acceso", "ERROR", "db.on", new IllegalStateException("boom"));
		assertEquals("acceso [ex:java.lang.IllegalStateException: boom]", next().get(0).getVariable().toString());
		// Nothing else arrives within 300 milliseconds, so the three filtered notifications were
		// not sent late either.
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));

		try {
			// A manager with no traps map fails in its own afterPropertiesSet.
			new SnmpNotificationManager().afterPropertiesSet();
			fail("manager without traps accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
