/*
 * Exercises the enhanced properties loader and its typed getters on the classpath resource
 * main.properties and on small texts loaded from ISO-8859-1 bytes. Loading resolves includes,
 * ${...} references to other keys, system properties and environment variables, date placeholders
 * and OS-conditional keys. The getters convert values to numbers, booleans, dates, patterns,
 * lists, maps, classes, beans and templates, with defaults for absent values and exceptions for
 * bad ones.
 */
package it.eng.bms.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EnhancedPropertiesTest {

	/**
	 * Target type for the custom parser callback in structuredGetters.
	 */
	public static class Point implements ComplexData {
		int x;
		int y;
	}

	/**
	 * Bean filled from prefixed keys: name must be present, port falls back to 389 when its value
	 * is empty, and note has no annotation but is still set.
	 */
	public static class Login {
		@Property(mandatory = true)
		private String name;
		@Property(defaultValue = "389")
		private int port;
		private String note;

		public void setName(String name) { this.name = name; }
		public void setPort(int port) { this.port = port; }
		public void setNote(String note) { this.note = note; }
	}

	private static EnhancedProperties load(String text) throws Exception {
		EnhancedProperties ep = new EnhancedProperties();
		ep.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		return ep;
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	@Test
	public void loadResolvesIncludesReferencesVariablesSectionsAndNow() throws Exception {
		EnhancedProperties ep = new EnhancedProperties();
		ep.load(getClass().getClassLoader().getResourceAsStream("main.properties"));

		assertEquals("demo 1.0", ep.getProperty("title"));
		assertEquals(System.getProperty("java.io.tmpdir"), ep.getProperty("tmp"));
		assertEquals(System.getenv("PATH"), ep.getProperty("path"));
		// A reference to an unknown system property is left as written.
		assertEquals("${system.no.such.property}", ep.getProperty("missing"));
		assertEquals(now("yyyyMMdd"), ep.getProperty("today"));

		// The expected folder depends on the running OS; on any other OS no variant applies, so
		// folder is absent and data.dir keeps ${folder} literally.
		String os = System.getProperty("os.name").toLowerCase();
		String folder = null;
		if (os.contains("linux")) {
			folder = "/opt/app/lin" + System.getProperty("file.separator") + now("yyyy");
		} else if (os.contains("windows")) {
			folder = "C:\\app";
		}
		assertEquals(folder, ep.getProperty("folder"));
		assertEquals(folder == null ? "${folder}/data" : folder + "/data", ep.getProperty("data.dir"));
		// Keys with an {os->...} suffix are not kept under their raw names.
		assertFalse(ep.containsKey("folder{os->linux}"));
		assertFalse(ep.containsKey("folder{os->windows}"));
		assertEquals("Forl\u00ec", ep.getProperty("city"));
		assertEquals("citt\u00e0 di \u00c7esena", ep.getProperty("note"));
		assertEquals("logs-" + now("yyyy") + "-" + now("MM") + ".zip", ep.getProperty("archive"));
	}

	/**
	 * The timeout guards against endless expansion: self and mutual references stay literal, while
	 * c resolves through d to 1/x.
	 */
	@Test(timeout = 10000)
	public void referencesInACycleStayLiteral() throws Exception {
		EnhancedProperties ep = load("self=${self}\na=${b}\nb=${a}\nc=${d}/x\nd=1\n");
		assertEquals("${self}", ep.getProperty("self"));
		assertEquals("${b}", ep.getProperty("a"));
		assertEquals("1/x", ep.getProperty("c"));
	}

	@Test
	public void aMissingIncludeIsRefused() throws Exception {
		try {
			// The include directive sits in a comment line, and a missing target file makes load
			// throw IOException.
			load("#<include \"no-such-file.properties\">\na=1\n");
			fail("missing include accepted");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void getInstanceLoadsMainPropertiesOnce() {
		EnhancedProperties instance = EnhancedProperties.getInstance();
		assertEquals("demo", instance.getProperty("app.name"));
		// getInstance returns the same object on later calls.
		assertSame(instance, EnhancedProperties.getInstance());
	}

	@Test
	public void numberAndBooleanGetters() throws Exception {
		EnhancedProperties ep = load("n=42\nbig=9000000000\nf=1.5\nd=2.25\nbad=x\nempty=\nyes=Si\nno=no\n");
		assertEquals(Integer.valueOf(42), ep.getPropertyAsInt("n"));
		// An empty value gives null; a bad one gives the default when one is passed and
		// NumberFormatException when not; "Si" counts as true.
		assertNull(ep.getPropertyAsInt("empty"));
		assertEquals(Integer.valueOf(7), ep.getPropertyAsInt("bad", 7));
		assertEquals(Long.valueOf(9000000000L), ep.getPropertyAsLong("big"));
		assertEquals(Long.valueOf(3L), ep.getPropertyAsLong("none", 3L));
		assertEquals(Float.valueOf(1.5f), ep.getPropertyAsFloat("f"));
		assertEquals(Double.valueOf(2.25d), ep.getPropertyAsDouble("d"));
		assertEquals(Double.valueOf(0.5d), ep.getPropertyAsDouble("none", 0.5d));
		assertEquals(Boolean.TRUE, ep.getPropertyAsBoolean("yes"));
		assertEquals(Boolean.FALSE, ep.getPropertyAsBoolean("no"));
		assertNull(ep.getPropertyAsBoolean("none"));
		assertEquals(Boolean.TRUE, ep.getPropertyAsBoolean("empty", true));
		assertEquals("def", ep.getPropertyAsString("empty", "def"));
		try {
			ep.getPropertyAsInt("bad");
			fail("bad number accepted");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void dateGetters() throws Exception {
		// Worked formats: 25/12/2020 10:30 reads as day-month-year with a time, 1-2-24 as 1
		// February 2024 at midnight, and 08:15:20 as a time only; christmas fails with
		// ConfigurationException with or without a pattern.
		EnhancedProperties ep = load("day=25/12/2020 10:30\nshort=1-2-24\ntime=08:15:20\niso=2020-12-25\nbad=christmas\n");
		Calendar c = Calendar.getInstance();
		c.setTime(ep.getPropertyAsDate("day"));
		assertEquals(Arrays.asList(2020, Calendar.DECEMBER, 25, 10, 30, 0),
				Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
		c.setTime(ep.getPropertyAsDate("short"));
		assertEquals(Arrays.asList(2024, Calendar.FEBRUARY, 1, 0),
				Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY)));
		c.setTime(ep.getPropertyAsDate("time"));
		assertEquals(Arrays.asList(8, 15, 20),
				Arrays.asList(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-12-25"), ep.getPropertyAsDate("iso", "yyyy-MM-dd"));
		// A missing key with a pattern gives null.
		assertNull(ep.getPropertyAsDate("none", "yyyy-MM-dd"));
		try {
			ep.getPropertyAsDate("bad");
			fail("bad friendly date accepted");
		} catch (ConfigurationException expected) {
		}
		try {
			ep.getPropertyAsDate("bad", "yyyy-MM-dd");
			fail("bad date accepted");
		} catch (ConfigurationException expected) {
		}
	}

	@Test
	public void structuredGetters() throws Exception {
		EnhancedProperties ep = load("re=a+b\nloc.0.name=Work\nloc.1.name=Home\n"
				+ "sp[work]=100\nsp[home]=10\nspx=1\nklass=java.util.ArrayList\npoint=3,4\n"
				+ "ldap.name=admin\nldap.port=\nldap.note=n\nother.name=x\n"
				+ "greeting=Ciao $name$!\n");
		assertTrue(ep.getPropertyAsRegExp("re").matcher("aab").matches());
		// List order is not fixed, so the values under loc. are sorted before comparing.
		String[] names = ep.getPropertyAsList("loc.").toArray(new String[0]);
		Arrays.sort(names);
		assertEquals(Arrays.asList("Home", "Work"), Arrays.asList(names));
		Map<String, String> speeds = new HashMap<String, String>();
		speeds.put("work", "100");
		speeds.put("home", "10");
		// Only sp[...] keys form the map, keyed by the bracket text; spx is left out.
		assertEquals(speeds, ep.getPropertyAsMap("sp"));
		assertEquals(java.util.ArrayList.class, ep.getPropertyAsClass("klass"));

		ComplexDataParser parser = new ComplexDataParser() {
			public ComplexData parse(String value) {
				Point p = new Point();
				p.x = Integer.parseInt(value.split(",")[0]);
				p.y = Integer.parseInt(value.split(",")[1]);
				return p;
			}
		};
		Point p = (Point) ep.getPropertyAsComplexData("point", parser);
		assertEquals(3, p.x);
		assertEquals(4, p.y);
		// A missing key gives null.
		assertNull(ep.getPropertyAsComplexData("none", parser));

		// Keys under ldap. fill the bean; other.name is ignored and the empty port takes its
		// default.
		Login login = ep.getPropertiesAsBean("ldap.", Login.class);
		assertEquals("admin", login.name);
		assertEquals(389, login.port);
		assertEquals("n", login.note);
		try {
			// No key exists under none., so the mandatory name is missing.
			ep.getPropertiesAsBean("none.", Login.class);
			fail("missing mandatory property accepted");
		} catch (ConfigurationException expected) {
		}

		Map<String, Object> attributes = Collections.<String, Object>singletonMap("name", "Mario");
		// $name$ is replaced from the attribute map; for a missing key, the given template is used
		// instead.
		assertEquals("Ciao Mario!", ep.getPropertyAsTemplate("greeting", attributes));
		assertEquals("Hi Mario", ep.getPropertyAsTemplate("none", "Hi $name$", attributes));
	}
}
