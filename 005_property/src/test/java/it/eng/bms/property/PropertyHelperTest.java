/*
 * Exercises PropertyHelper's static registry of named helpers, and its typed getters, setters and
 * save methods, with JUnit 4 and a TemporaryFolder that gives each test a fresh directory for
 * property files. Helpers are built from several sources and fetched back by key: a File, a file
 * name found in a configuration directory or on the classpath, a directory named through JNDI or a
 * servlet context, a Properties object, or a resource bundle. The registry is static and nothing
 * here removes entries, so each test registers keys of its own. Reusing a registered key throws
 * the IllegalStateException checked in registryRefusesBadKeysAndUnknownNames. A key whose creation
 * threw stays unregistered, which is why byServlet can be retried after its failures. Tests that
 * change a system property or the context class loader put it back in a finally block, so later
 * tests see the default lookup.
 */
package it.eng.bms.property;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockServletContext;

public class PropertyHelperTest {

    /**
     * JUnit creates a new root directory before each test method and deletes it afterwards, so
     * files never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as ISO-8859-1 bytes, the encoding Properties.load(InputStream) reads. It
     * overwrites any existing file, which lets a test change a file before a reload. The name may
     * include a subdirectory, but that directory must already exist, as newFolder makes sure
     * before the spaced write.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        return file;
    }

    @Test
    public void registryFromFileAndReload() throws Exception {
        // b refers to a, so with a=1 the helper must expand ${a} and return "12".
        File file = write("app.properties", "a=1\nb=${a}2\n");
        PropertyHelper ph = PropertyHelper.addNewPropertyHelper("fromFile", file);
        assertSame(ph, PropertyHelper.getPropertyHelper("fromFile"));
        assertTrue(PropertyHelper.hasPropertyHelper("fromFile"));
        assertEquals("12", ph.getProperty("b"));
        // The configuration path is the directory that holds the file, not the file itself.
        assertEquals(folder.getRoot().getPath(), ph.getConfigPath());

        write("app.properties", "a=3\nb=${a}4\n");
        // Reloading re-reads the same file into a new helper and puts it under the same key; with
        // a=3 the new helper's b gives "34".
        PropertyHelper reloaded = PropertyHelper.reloadPropertyHelper("fromFile");
        assertEquals("34", reloaded.getProperty("b"));
        assertSame(reloaded, PropertyHelper.getPropertyHelper("fromFile"));
        // The old instance still answers "12", so a reload replaces the registry entry and leaves
        // the helper it had handed out unchanged.
        assertEquals("12", ph.getProperty("b"));
    }

    @Test
    public void registryRefusesBadKeysAndUnknownNames() throws Exception {
        File file = write("keys.properties", "a=1\n");
        PropertyHelper.addNewPropertyHelper("dup", file);
        try {
            PropertyHelper.addNewPropertyHelper("dup", file);
            fail("duplicate key accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            PropertyHelper.addNewPropertyHelper(" ", file);
            fail("blank key accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            PropertyHelper.addNewPropertyHelper("noFile", new File(folder.getRoot(), "none.properties"));
            fail("missing file accepted");
        } catch (IOException expected) {
        }
        // The failed add for a missing file must leave no entry behind.
        assertFalse(PropertyHelper.hasPropertyHelper("noFile"));
        try {
            PropertyHelper.getPropertyHelper("unknown");
            fail("unknown key found");
        } catch (IllegalArgumentException expected) {
        }
        // A helper built from Properties has no source file, so reloading it is an illegal state.
        PropertyHelper.addNewPropertyHelper("noReload", new Properties());
        try {
            PropertyHelper.reloadPropertyHelper("noReload");
            fail("reloaded without a file");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void registryFromFileNameInConfDirOrClasspath() throws Exception {
        write("conf.properties", "where=conf\n");
        // The system property names the directory in which a bare file name is looked up first.
        System.setProperty(PropertyHelper.PROPERTY_CONF_DIR_PATH_KEY, folder.getRoot().getPath());
        try {
            assertEquals("conf", PropertyHelper.addNewPropertyHelper("byName", "conf.properties").getProperty("where"));
        } finally {
            System.clearProperty(PropertyHelper.PROPERTY_CONF_DIR_PATH_KEY);
        }
        // With the system property cleared, the name is resolved on the classpath instead;
        // included.properties is a test resource.
        assertEquals("demo", PropertyHelper.addNewPropertyHelper("byClasspath", "included.properties").getProperty("app.name"));
        // toURI encodes the space in "conf dir", so the classpath lookup has to cope with an
        // escaped directory URL.
        URL spacedDir = folder.newFolder("conf dir").toURI().toURL();
        write("conf dir/spaced.properties", "where=spaced\n");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The name can only be found through this loader, so the test passes only if the lookup
        // goes through the thread's context class loader.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {spacedDir}, loader));
        try {
            assertEquals("spaced", PropertyHelper.addNewPropertyHelper("bySpacedClasspath", "spaced.properties").getProperty("where"));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        try {
            // conf.properties now sits neither in a configured directory nor on the classpath, so
            // creation fails with IllegalStateException.
            PropertyHelper.addNewPropertyHelper("byNothing", "conf.properties");
            fail("file found nowhere accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void registryFromJndiAndServletContext() throws Exception {
        write("jndi.properties", "where=jndi\n");
        // Installs an in-memory JNDI provider, so the InitialContext below sees the bound
        // directory; deactivate removes it again for later tests.
        SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        builder.bind(PropertyHelper.PROPERTY_CONF_DIR_PATH_KEY, folder.getRoot().getPath());
        PropertyHelper jndi = PropertyHelper.addNewPropertyHelper("byJndi", "jndi.properties", new InitialContext());
        assertEquals("jndi", jndi.getProperty("where"));
        builder.deactivate();

        MockServletContext servletContext = new MockServletContext();
        try {
            PropertyHelper.addNewPropertyHelper("byServlet", "jndi.properties", servletContext);
            fail("missing init parameter accepted");
        } catch (IllegalStateException expected) {
        }
        // A present but blank directory counts as an illegal argument, while a missing one is an
        // illegal state.
        servletContext.addInitParameter(PropertyHelper.PROPERTY_CONF_DIR_PATH_KEY, " ");
        try {
            PropertyHelper.addNewPropertyHelper("byServlet", "jndi.properties", servletContext);
            fail("blank init parameter accepted");
        } catch (IllegalArgumentException expected) {
        }
        // A new context carries only the valid directory, leaving out the blank value added
        // before.
        servletContext = new MockServletContext();
        servletContext.addInitParameter(PropertyHelper.PROPERTY_CONF_DIR_PATH_KEY, folder.getRoot().getPath());
        assertEquals("jndi", PropertyHelper.addNewPropertyHelper("byServlet", "jndi.properties", servletContext).getProperty("where"));
    }

    @Test
    public void registryFromPropertiesAndResourceBundle() {
        Properties properties = new Properties();
        properties.setProperty("k", "v");
        PropertyHelper ph = PropertyHelper.addNewPropertyHelper("byProperties", properties);
        // The helper keeps its own copy of the values, so changing the source Properties after the
        // add has no effect.
        properties.setProperty("k", "changed");
        assertEquals("v", ph.getProperty("k"));
        assertNull(ph.getAbsoluteFilePath());

        // The PRB variant takes a bundle base name without the .properties suffix.
        assertEquals("1.0", PropertyHelper.addNewPropertyHelperPRB("byBundle", "included").getProperty("app.version"));
    }

    @Test
    public void typedGettersAndDefaults() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("i", "5");
        // This value is beyond the int range, so it can only be read through the long getter.
        properties.setProperty("l", "6000000000");
        properties.setProperty("f", "1.5");
        properties.setProperty("d", "2.5");
        properties.setProperty("b", "yes");
        // A value of only whitespace is treated as absent, so the getters fall back to their
        // defaults.
        properties.setProperty("blank", " ");
        properties.setProperty("day", "25/12/2020");
        properties.setProperty("list", "a,,b c");
        PropertyHelper ph = PropertyHelper.addNewPropertyHelper("typed", properties);

        assertEquals(Integer.valueOf(5), ph.getPropertyAsInt("i"));
        assertEquals(9, ph.getProperty("none", 9));
        assertEquals(6000000000L, ph.getProperty("l", 0L));
        assertEquals(Float.valueOf(1.5f), ph.getPropertyAsFloat("f", 0f));
        assertEquals(2.5d, ph.getProperty("d", 0d), 0d);
        assertEquals(Boolean.TRUE, ph.getPropertyAsBoolean("b"));
        assertFalse(ph.getProperty("b", true));
        assertEquals("def", ph.getPropertyAsString("blank", "def"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals(sdf.parse("25/12/2020"), ph.getPropertyAsDate("day", "dd/MM/yyyy"));
        assertEquals(sdf.parse("01/01/2000"), ph.getPropertyAsDate("blank", "dd/MM/yyyy", sdf.parse("01/01/2000")));
        assertEquals(sdf.parse("25/12/2020"), ph.getProperty("day", "dd/MM/yyyy", null));
        // By default the list is split on commas and empty pieces are dropped, so "a,,b c" gives
        // two items and keeps the space inside "b c".
        assertArrayEquals(new String[] {"a", "b c"}, ph.getKeyValues("list"));
        // Every character of the separator string acts as a delimiter, so ", " also splits on the
        // space and gives three items.
        assertArrayEquals(new String[] {"a", "b", "c"}, ph.getKeyValues("list", ", "));
        // A missing key gives an empty array, not null.
        assertEquals(0, ph.getKeyValues("none").length);

        Map<String, String> map = new HashMap<String, String>();
        map.put("n", "4");
        map.put("when", "01/02/2003");
        // The static overloads read from any String map and apply the same parsing and defaults as
        // the instance getters.
        assertEquals(Integer.valueOf(4), PropertyHelper.getPropertyAsInt(map, "n", 0));
        assertEquals(Long.valueOf(1L), PropertyHelper.getPropertyAsLong(map, "none", 1L));
        assertEquals(Float.valueOf(2f), PropertyHelper.getPropertyAsFloat(map, "none", 2f));
        assertEquals(Double.valueOf(4d), PropertyHelper.getPropertyAsDouble(map, "n", 0d));
        assertEquals(Boolean.TRUE, PropertyHelper.getPropertyAsBoolean(map, "none", true));
        assertEquals("x", PropertyHelper.getPropertyAsString(map, "none", "x"));
        assertEquals(sdf.parse("01/02/2003"), PropertyHelper.getPropertyAsDate(map, "when", "dd/MM/yyyy", null));
    }

    @Test
    public void subPropertiesAndEntries() {
        Properties properties = new Properties();
        properties.setProperty("db.url", "jdbc:h2:mem");
        properties.setProperty("db.user", "sa");
        properties.setProperty("dbx.url", "other");
        properties.setProperty("db", "self");
        PropertyHelper ph = PropertyHelper.addNewPropertyHelper("sub", properties);

        // "db" matches "db.url" and "db.user" but neither "dbx.url" nor the bare "db" key, and the
        // prefix plus its dot is stripped from the kept keys.
        PropertyHelper trimmed = ph.getSubPropertiesTrimKeyPrefix("db");
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("url", "jdbc:h2:mem");
        expected.put("user", "sa");
        assertEquals(expected, trimmed.toMap());
        // Passing the prefix with its trailing dot selects and trims the same two entries.
        assertEquals(expected.entrySet(), ph.getEntriesTrimKeyPrefix("db."));

        Map<String, String> full = new HashMap<String, String>();
        full.put("db.url", "jdbc:h2:mem");
        full.put("db.user", "sa");
        assertEquals(full, ph.getSubProperties("db").toMap());
        assertEquals(full.entrySet(), ph.getEntries("db"));
        // Without a prefix every entry is returned, including the bare "db" and "dbx.url".
        assertEquals(4, ph.getEntries().size());
    }

    @Test
    public void setPropertyThenSaveAndReload() throws Exception {
        File file = write("save.properties", "keep=yes\n");
        PropertyHelper ph = PropertyHelper.addNewPropertyHelper("save", file);
        // Each typed setter stores text that the matching typed getter reads back after the
        // reload.
        ph.setProperty("s", "text");
        ph.setProperty("i", 7);
        ph.setProperty("l", 8L);
        ph.setProperty("f", 1.5f);
        ph.setProperty("d", 2.5d);
        ph.setProperty("b", true);
        // Saving writes to the helper's own source file with the given comment, so the reload sees
        // the original key next to the new ones.
        ph.saveProperties("saved");

        PropertyHelper reloaded = PropertyHelper.reloadPropertyHelper("save");
        assertEquals("yes", reloaded.getProperty("keep"));
        assertEquals("text", reloaded.getProperty("s"));
        assertEquals(Integer.valueOf(7), reloaded.getPropertyAsInt("i"));
        assertEquals(Long.valueOf(8L), reloaded.getPropertyAsLong("l"));
        assertEquals(Float.valueOf(1.5f), reloaded.getPropertyAsFloat("f"));
        assertEquals(Double.valueOf(2.5d), reloaded.getPropertyAsDouble("d"));
        assertEquals(Boolean.TRUE, reloaded.getPropertyAsBoolean("b"));

        // The target is created empty in advance, because saving to a file that does not exist
        // throws IOException, as checked below.
        File other = write("other.properties", "");
        PropertyHelper detached = PropertyHelper.addNewPropertyHelper("saveOther", new Properties());
        detached.setProperty("x", "1");
        try {
            // A helper built from Properties has no file to save to unless one is passed in.
            detached.saveProperties("no file");
            fail("saved without a file");
        } catch (IllegalStateException expected) {
        }
        detached.saveProperties("other", other);
        assertEquals("1", PropertyHelper.addNewPropertyHelper("readOther", other).getProperty("x"));
        try {
            detached.saveProperties("missing", new File(folder.getRoot(), "missing.properties"));
            fail("saved to a missing file");
        } catch (IOException expected) {
        }
        // The detached helper holds only the x entry, so its value list has exactly one element.
        assertEquals(Collections.singletonList("1"), detached.getValues());
    }
}
