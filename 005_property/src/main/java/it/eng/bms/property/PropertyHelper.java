/*
 * Keeps a process-wide registry of named property sets, each loaded from a properties file, a
 * Properties object or a resource bundle, and offers typed reads and writes over each set. Every
 * addNewPropertyHelper variant first validates the key with checkKey, then builds an instance and
 * stores it in the shared map, and callers later fetch it by that key with getPropertyHelper.
 * Access to the map is serialized by locking on the map itself. Only instances built from a file
 * remember that file, so only they can be reloaded, saved without an explicit target, or report
 * their path. Most typed getters delegate to the wrapped EnhancedProperties; the static map-based
 * overloads give the same defaulting on a plain map without any instance.
 */
package it.eng.bms.property;

import it.eng.bms.lang.LangUtil;
import it.eng.bms.time.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class PropertyHelper {


    /**
     * Name under which the configuration directory is looked up: as a JNDI entry, as a servlet
     * init parameter, or as a System property, depending on which factory is called.
     */
    public static final String PROPERTY_CONF_DIR_PATH_KEY = "eng.bms.property.confDirPath";

    /**
     * Default separator characters for getKeyValues; StringTokenizer treats each character of a
     * delimiter string as a separator.
     */
    private static final String COMMA_ARRAY_DELIMITER = ",";

    /**
     * Shared registry from key to instance; every read or write of it locks on the map object.
     */
    private static Map<String, PropertyHelper> instancesMap = new HashMap<String, PropertyHelper>();

    
    public static boolean hasPropertyHelper(String key) {
        synchronized (instancesMap) {
            return instancesMap.containsKey(key);
        }
    }

    /**
     * Builds a fresh instance by rereading the remembered file and swaps it into the registry
     * under the lock. Callers holding the old instance keep seeing the old values; only later
     * lookups get the reloaded one. Instances built from a Properties object or a bundle have no
     * file and are rejected with IllegalStateException.
     */
    public static PropertyHelper reloadPropertyHelper(String key) throws IOException {
        PropertyHelper oldInstance = null, newInstance = null;
        synchronized (instancesMap) {
            oldInstance = instancesMap.get(key);
            if (oldInstance == null)
                throw new IllegalArgumentException(
                        "nessun PropertyHelper trovato per la key '" + key + "' specificata");
            if (oldInstance.file == null)
                throw new IllegalStateException(
                        "il PropertyHelper per la key '" + key + "' specificata non puo' essere ricaricato perche' " 
                        + "non e' stato creato da un file");
            newInstance = new PropertyHelper(oldInstance.file);
            instancesMap.put(key, newInstance);
        }
        return newInstance;
    }

    /**
     * Only the map read is done under the lock; the null check happens after it, so an unknown key
     * raises IllegalArgumentException rather than returning null.
     */
    public static PropertyHelper getPropertyHelper(String key) {
        PropertyHelper instance = null;
        synchronized (instancesMap) {
            instance = instancesMap.get(key);
        }
        if (instance == null)
            throw new IllegalArgumentException(
                    "nessun PropertyHelper trovato per la key '" + key + "' specificata");
        return instance;
    }

    /**
     * The key is validated before the file is read, so a blank or already used key fails without
     * touching the disk.
     */
    public static PropertyHelper addNewPropertyHelper(String key, File propertiesFile) throws IOException {
        checkKey(key);
        PropertyHelper ph = new PropertyHelper(propertiesFile);
        synchronized (instancesMap) {
            instancesMap.put(key, ph);
        }
        return ph;
    }

    public static PropertyHelper addNewPropertyHelper(String key, String propertiesFileName, Context context) throws IOException, NamingException {
        checkKey(key);
        // The JNDI value is cast to String, so a non-string entry ends in ClassCastException. A
        // null or blank result is rejected before any file is built.
        String confPath = (String) context.lookup(PROPERTY_CONF_DIR_PATH_KEY);
        if (StringUtils.isBlank(confPath))
            throw new IllegalArgumentException(
                    "il parametro '" + PROPERTY_CONF_DIR_PATH_KEY + 
                    "' specificato nel Context non e' valido ('" + confPath + "')");
        PropertyHelper ph = new PropertyHelper(new File(confPath, propertiesFileName));
        synchronized (instancesMap) {
            instancesMap.put(key, ph);
        }
        return ph;
    }

    /**
     * Unlike the JNDI variant, this one separates a missing init parameter (IllegalStateException)
     * from one that is present but blank (IllegalArgumentException).
     */
    public static PropertyHelper addNewPropertyHelper(String key, String propertiesFileName, ServletContext servletContext) throws IOException {
        checkKey(key);
        PropertyHelper ph = null;
        if (StringUtils.isBlank(propertiesFileName))
            throw new IllegalArgumentException(
                    "il nome del file di properties non e' valido ('" + propertiesFileName + "')");
        String confPath = servletContext.getInitParameter(PROPERTY_CONF_DIR_PATH_KEY);
        if (confPath == null)
            throw new IllegalStateException(
                    "parametro '" + PROPERTY_CONF_DIR_PATH_KEY + "' non configurato nel ServletContext");
        if (StringUtils.isBlank(confPath))
            throw new IllegalArgumentException(
                    "il parametro '" + PROPERTY_CONF_DIR_PATH_KEY + 
                    "' specificato nel ServletContext non e' valido ('" + confPath + "')");
        ph = new PropertyHelper(new File(confPath, propertiesFileName));
        synchronized (instancesMap) {
            instancesMap.put(key, ph);
        }
        return ph;
    }

    public static PropertyHelper addNewPropertyHelper(String key, String propertiesFileName) throws IOException {
        checkKey(key);
        if (StringUtils.isBlank(propertiesFileName))
            throw new IllegalArgumentException(
                    "il nome del file di properties non e' valido ('" + propertiesFileName + "')");
        PropertyHelper ph = null;
        String confPath = System.getProperty(PROPERTY_CONF_DIR_PATH_KEY);
        // A non-blank System property always wins: the file is then taken from that directory and
        // the classpath is never searched.
        if (StringUtils.isBlank(confPath)) {
            // no configured directory: fall back to the context classpath
            URL url = Thread.currentThread().getContextClassLoader().getResource(propertiesFileName);
            if (url == null) {
                // When the resource is not on the classpath either, the exception type tells an
                // unset property (IllegalStateException) apart from one set to a blank value
                // (IllegalArgumentException).
                if (confPath == null)
                    throw new IllegalStateException(
                            "parametro '" + PROPERTY_CONF_DIR_PATH_KEY + "' non configurato come System property");
                throw new IllegalArgumentException(
                        "il parametro '" + PROPERTY_CONF_DIR_PATH_KEY + 
                        "' specificato come System property non e' valido ('" + confPath + "')");
            }
            // The path is decoded from the URL, so spaces and accents in it are kept. A resource
            // found inside a jar has no path on disk, and the constructor then rejects it.
            ph = new PropertyHelper(FileUtils.toFile(url));
        } else {
            ph = new PropertyHelper(new File(confPath, propertiesFileName));
        }
        synchronized (instancesMap) {
            instancesMap.put(key, ph);
        }
        return ph;
    }

    /**
     * Copies every entry into a new EnhancedProperties, so later changes to the caller's
     * Properties are not seen. Keys and values are cast to String, so a non-string key or value
     * raises ClassCastException.
     */
    public static PropertyHelper addNewPropertyHelper(String key, Properties properties) {
        checkKey(key);
        EnhancedProperties ep = new EnhancedProperties();
        for (Object obj : properties.keySet()) {
            ep.setProperty((String) obj, (String) properties.get(obj));
        }
        PropertyHelper ph = new PropertyHelper(ep);
        synchronized (instancesMap) {
            instancesMap.put(key, ph);
        }
        return ph;
    }

    public static PropertyHelper addNewPropertyHelperPRB(String key, String propertyResBoundleBaseName) {
        checkKey(key);
        if (StringUtils.isBlank(propertyResBoundleBaseName))
            throw new IllegalArgumentException(
                    "il base name specificato non e' valido ('" + propertyResBoundleBaseName + "')");
        // getBundle resolves the bundle for the default locale through the caller's class loader.
        // The cast assumes a properties-based bundle; a class-based bundle would fail with
        // ClassCastException.
        PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle(propertyResBoundleBaseName);
        if (prb == null)
            throw new IllegalArgumentException(
                    "nessun PropertyResourceBoundle trovato con base name '" + propertyResBoundleBaseName + "'");
        PropertyHelper ph = new PropertyHelper(prb);
        synchronized (instancesMap) {
            instancesMap.put(key, ph);
        }
        return ph;
    }


    /**
     * Validates that the file exists, is not a directory and is readable before remembering it, so
     * a bad path raises IOException and leaves no half-built instance in the registry.
     */
    protected PropertyHelper(File file) throws IOException {
        if (file == null)
            throw new IllegalArgumentException("il file non puo' essere nullo");
        if (!file.exists() || file.isDirectory() || !file.canRead())
            throw new IOException(
                    "il file di properties '" + file.getAbsolutePath() + "' non e' valido o non esiste");
        this.file = file;
        loadPropertiesFile();
    }

    /**
     * Keeps the given object itself as the backing store, not a copy, so the caller and this
     * instance share later changes.
     */
    protected PropertyHelper(EnhancedProperties properties) {
        this.properties = properties;	
    }

    /**
     * Copies each bundle key into the default empty store, so the instance no longer depends on
     * the bundle afterwards.
     */
    protected PropertyHelper(PropertyResourceBundle prb) {
        Enumeration<String> enumer = prb.getKeys();
        String key = null;
        while (enumer.hasMoreElements()) {
            key = enumer.nextElement();
            properties.setProperty(key, prb.getString(key));
        }
    }

    /**
     * Values come in the underlying table's enumeration order, which is not the file order and
     * carries no key pairing.
     */
    public List<String> getValues(){
        List<String> list = new ArrayList<String>(properties.size());
        Enumeration<Object> enumer = properties.elements();
        while (enumer.hasMoreElements()) {
            list.add((String) enumer.nextElement());
        }
        return list;
    }

    /**
     * Returns a new HashMap snapshot; writing to it does not change the properties, and later
     * property changes do not show up in it.
     */
    public Map<String, String> toMap() {
        Set<Map.Entry<Object, Object>> entries = properties.entrySet();
        Iterator<Map.Entry<Object, Object>> iter = entries.iterator();
        Map.Entry<Object, Object> entry = null;
        Map<String, String> map = new HashMap<String, String>();
        while (iter.hasNext()) {
            entry = iter.next();
            map.put((String) entry.getKey(), (String) entry.getValue());
        }
        return map;
    }

    /**
     * Parent directory of the source file, or null when the instance was not built from a file or
     * the path has no parent.
     */
    public String getConfigPath() {
        if (file == null)
            return null;
        return file.getParent();
    }

    public String getAbsoluteFilePath() {
        if (file == null)
            return null;
        return file.getAbsolutePath();
    }



    /**
     * Properties.load reads the stream as ISO-8859-1 with escape handling; the finally block
     * closes the stream even when parsing fails.
     */
    private void loadPropertiesFile() throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            properties.load(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * Rejects null, empty or whitespace-only keys and keys already present. The duplicate check
     * and the later insert run in separate lock sections.
     */
    private static void checkKey(String key) {
        if (StringUtils.isBlank(key))
            throw new IllegalArgumentException("la key specificata non e' valida ('" + key + "')");
        synchronized (instancesMap) {
            if (instancesMap.containsKey(key))
                throw new IllegalStateException(
                        "esiste gia' un propertyHelper per la key '" + key + "' specificata");
        }
    }



    /**
     * Writes back to the file the instance was loaded from; instances without a file must name a
     * target through the two-argument overload.
     */
    public void saveProperties(String comments) throws IOException {
        if (file == null)
            throw new IllegalStateException(
                    "questa istanza non e' stata costruita da un file: utilizza saveProperties(String , File)");
        saveProperties(comments, file);
    }

    /**
     * The target must already exist as a readable, non-directory file; it is then truncated and
     * rewritten. Properties.store writes the comments and a timestamp header and drops any
     * comments or ordering the file had before.
     */
    public void saveProperties(String comments, File file) throws IOException {
        if (file == null)
            throw new IllegalArgumentException("il file non puo' essere nullo");
        if (!file.exists() || file.isDirectory() || !file.canRead())
            throw new IOException(
                    "il file di properties '" + file.getAbsolutePath() + "' non e' valido o non esiste");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            properties.store(fos, comments);
        } finally {
            // Closing errors are swallowed so they cannot hide an exception from store. If opening
            // the stream failed, fos is null and the resulting NullPointerException is swallowed
            // too, letting the original IOException propagate.
            try {
                fos.close();
            } catch (Throwable t) {
            }
        }
    }



    public String getPropertyAsString(String keyName){
        return properties.getPropertyAsString(keyName);
    }

    public String getPropertyAsString(String keyName, String defaultValue){
        return properties.getPropertyAsString(keyName, defaultValue);
    }

    public String getProperty(String keyName){
        return properties.getProperty(keyName);
    }

    public String getProperty(String keyName, String defaultValue){
        return properties.getProperty(keyName, defaultValue);
    }

    /**
     * Static form that works on any string map, so callers holding only a toMap snapshot get the
     * same defaulting through LangUtil.changeEmpty.
     */
    public static String getPropertyAsString(Map<String, String> map, String keyName, String defaultValue) {
        return LangUtil.changeEmpty(map.get(keyName), defaultValue);
    }


    public Integer getPropertyAsInt(String keyName){
        return properties.getPropertyAsInt(keyName);
    }

    public Integer getPropertyAsInt(String keyName, int defaultValue){
        return properties.getPropertyAsInt(keyName, defaultValue);
    }

    /**
     * Reads the raw string and hands it with the default to LangUtil.changeEmpty, instead of going
     * through the EnhancedProperties typed getter used by getPropertyAsInt.
     */
    public int getProperty(String keyName, int defaultValue) {
        return LangUtil.changeEmpty(properties.getProperty(keyName), defaultValue);
    }

    public static Integer getPropertyAsInt(Map<String, String> map, String keyName, int defaultValue) {
        return LangUtil.changeEmpty(map.get(keyName), defaultValue);
    }


    public Long getPropertyAsLong(String keyName){
        return properties.getPropertyAsLong(keyName);
    }

    public Long getPropertyAsLong(String keyName, long defaultValue){
        return properties.getPropertyAsLong(keyName, defaultValue);
    }

    public long getProperty(String keyName, long defaultValue) {
        return LangUtil.changeEmpty(properties.getProperty(keyName), defaultValue);
    }

    public static Long getPropertyAsLong(Map<String, String> map, String keyName, long defaultValue) {
        return LangUtil.changeEmpty(map.get(keyName), defaultValue);
    }


    public Float getPropertyAsFloat(String keyName){
        return properties.getPropertyAsFloat(keyName);
    }

    public Float getPropertyAsFloat(String keyName, float defaultValue){
        return properties.getPropertyAsFloat(keyName, defaultValue);
    }

    public float getProperty(String keyName, float defaultValue) {
        return LangUtil.changeEmpty(properties.getProperty(keyName), defaultValue);
    }

    public static Float getPropertyAsFloat(Map<String, String> map, String keyName, float defaultValue) {
        return LangUtil.changeEmpty(map.get(keyName), defaultValue);
    }


    public Double getPropertyAsDouble(String keyName){
        return properties.getPropertyAsDouble(keyName);
    }

    public Double getPropertyAsDouble(String keyName, double defaultValue){
        return properties.getPropertyAsDouble(keyName, defaultValue);
    }

    public double getProperty(String keyName, double defaultValue) {
        return LangUtil.changeEmpty(properties.getProperty(keyName), defaultValue);
    }

    public static Double getPropertyAsDouble(Map<String, String> map, String keyName, double defaultValue) {
        return LangUtil.changeEmpty(map.get(keyName), defaultValue);
    }


    public Boolean getPropertyAsBoolean(String keyName){
        return properties.getPropertyAsBoolean(keyName);
    }

    public Boolean getPropertyAsBoolean(String keyName, boolean defaultValue){
        return properties.getPropertyAsBoolean(keyName, defaultValue);
    }

    public boolean getProperty(String keyName, boolean defaultValue) {
        return LangUtil.changeEmpty(properties.getProperty(keyName), defaultValue);
    }

    public static Boolean getPropertyAsBoolean(Map<String, String> map, String keyName, boolean defaultValue) {
        return LangUtil.changeEmpty(map.get(keyName), defaultValue);
    }


    public Date getPropertyAsDate(String keyName) throws ParseException, ConfigurationException {
        return properties.getPropertyAsDate(keyName);
    }

    /**
     * A null, empty or whitespace-only value gives defaultDate; otherwise the text is parsed with
     * the given pattern and a mismatch raises ParseException rather than falling back to the
     * default.
     */
    public Date getProperty(String keyName, String dateFormatPattern, Date defaultDate) throws ParseException {
        String dateAsString = properties.getProperty(keyName);
        if (StringUtils.isBlank(dateAsString))
            return defaultDate;
        return DateFormat.parse(dateAsString, dateFormatPattern);
    }

    public Date getPropertyAsDate(String keyName, String dateFormatPattern) throws ParseException, ConfigurationException {
        return properties.getPropertyAsDate(keyName, dateFormatPattern);
    }

    /**
     * The blank check is done here on the raw value, so only non-blank values reach the
     * EnhancedProperties parser.
     */
    public Date getPropertyAsDate(String keyName, String dateFormatPattern, Date defaultDate) throws ParseException, ConfigurationException {
        String dateAsString = properties.getProperty(keyName);
        if (StringUtils.isBlank(dateAsString))
            return defaultDate;
        return properties.getPropertyAsDate(keyName, dateFormatPattern);
    }

    /**
     * Same blank-or-parse rule as the instance overload, but on a plain map.
     */
    public static Date getPropertyAsDate(Map<String, String> map, String keyName, String dateFormatPattern, Date defaultDate) throws ParseException {
        String dateAsString = map.get(keyName);
        if (StringUtils.isBlank(dateAsString))
            return defaultDate;
        return DateFormat.parse(dateAsString, dateFormatPattern);
    }

    public Pattern getPropertyAsRegExp(String keyName){
        return properties.getPropertyAsRegExp(keyName);
    }

    public List<String> getPropertyAsList(String keyPrefix){
        return properties.getPropertyAsList(keyPrefix);
    }

    public Map<String, String> getPropertyAsMap(String keyPrefix){
        return properties.getPropertyAsMap(keyPrefix);
    }

    public Class getPropertyAsClass(String keyName) throws ClassNotFoundException {
        return properties.getPropertyAsClass(keyName);
    }

    public ComplexData getPropertyAsComplexData(String keyName, ComplexDataParser parser) throws Exception {
        return properties.getPropertyAsComplexData(keyName, parser);
    }

    /**
     * Delegates to getPropertiesAsBean on the store; the prefix selects which keys feed the bean.
     */
    public <T> T getPropertyAsBean(String keyPrefix, Class<T> klass) throws ConfigurationException, Exception {
        return properties.getPropertiesAsBean(keyPrefix, klass);
    }

    public String getPropertyAsTemplate(String keyName, Map<String, Object> attributes) {
        return properties.getPropertyAsTemplate(keyName, attributes);
    }

    public String getPropertyAsTemplate(String keyName, String defaultValue, Map<String, Object> attributes) {
        return properties.getPropertyAsTemplate(keyName, defaultValue, attributes);
    }


    public String[] getKeyValues(String keyName) {
        return getKeyValues(keyName, COMMA_ARRAY_DELIMITER);
    }

    /**
     * Tokenizes the value, with an empty string as the default when asking for the key.
     * StringTokenizer skips empty tokens and does not trim, so "a,,b" gives ["a", "b"] and "a, b"
     * gives ["a", " b"].
     */
    public String[] getKeyValues(String keyName, String delimiter) {
        StringTokenizer st = new StringTokenizer(getPropertyAsString(keyName, ""), delimiter);
        String[] parts = new String[st.countTokens()];
        for (int n = 0; n < parts.length; n++)
            parts[n] = st.nextToken();
        return parts;
    }





    /**
     * Builds a detached instance holding only the keys under the prefix, with the prefix removed.
     * It is not registered and has no file, so it cannot be reloaded or saved without a target.
     */
    public PropertyHelper getSubPropertiesTrimKeyPrefix(String keyPrefix) {

        EnhancedProperties subproperties = new EnhancedProperties();
        Set entries = properties.entrySet();
        Iterator<Map.Entry<String, String>> iter = entries.iterator();
        Map.Entry<String, String> entry = null;
        // Appending the dot keeps sibling names out: with prefix "db", key "db.url" becomes "url",
        // while "dbx.url" and the bare key "db" are not matched.
        if (!keyPrefix.endsWith("."))
            keyPrefix += ".";
        while (iter.hasNext()) {
            entry = iter.next();
            // The raw entry set is read as String entries, so a non-string key in the store would
            // raise ClassCastException here.
            if (entry.getKey().startsWith(keyPrefix)) {
                subproperties.setProperty(entry.getKey().substring(keyPrefix.length()), entry.getValue());
            }
        }
        return new PropertyHelper(subproperties);

    }

    /**
     * Same selection as getSubPropertiesTrimKeyPrefix, but the full keys are kept, so "db.url"
     * stays "db.url" in the result.
     */
    public PropertyHelper getSubProperties(String keyPrefix) {

        EnhancedProperties subproperties = new EnhancedProperties();
        Set entries = properties.entrySet();
        Iterator<Map.Entry<String, String>> iter = entries.iterator();
        Map.Entry<String, String> entry = null;
        if (!keyPrefix.endsWith("."))
            keyPrefix += ".";
        while (iter.hasNext()) {
            entry = iter.next();
            if (entry.getKey().startsWith(keyPrefix)) {
                subproperties.setProperty(entry.getKey(), entry.getValue());
            }
        }
        return new PropertyHelper(subproperties);

    }

    /**
     * Entries of a fresh snapshot map; removing or changing them leaves the properties untouched.
     */
    public Set<Map.Entry<String, String>> getEntries(){
        return toMap().entrySet();
    }

    /**
     * Builds a sub-instance first and then a map, so the entries are a snapshot filtered by the
     * dotted prefix.
     */
    public Set<Map.Entry<String, String>> getEntries(String keyPrefix){
        return getSubProperties(keyPrefix).toMap().entrySet();
    }

    public Set<Map.Entry<String, String>> getEntriesTrimKeyPrefix(String keyPrefix){
        return getSubPropertiesTrimKeyPrefix(keyPrefix).toMap().entrySet();
    }



    /**
     * Returns the live backing object, not a copy; writes through it change what every getter of
     * this instance returns.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns the previous value for the key, or null if there was none. Properties rejects a null
     * key or value with NullPointerException.
     */
    public synchronized Object setProperty(String keyName, String value){
        return properties.setProperty(keyName, value);
    }

    /**
     * Numbers are stored as their toString text, for example 42 as "42", so they read back through
     * the typed getters.
     */
    public void setProperty(String keyName, int value) {
        properties.setProperty(keyName, Integer.toString(value));
    }

    public void setProperty(String keyName, long value) {
        properties.setProperty(keyName, Long.toString(value));
    }

    /**
     * Float.toString keeps the float's shortest form, so 1.5f is stored as "1.5".
     */
    public void setProperty(String keyName, float value) {
        properties.setProperty(keyName, Float.toString(value));
    }

    public void setProperty(String keyName, double value) {
        properties.setProperty(keyName, Double.toString(value));
    }

    public void setProperty(String keyName, boolean value) {
        properties.setProperty(keyName, Boolean.toString(value));
    }



    /**
     * Starts as an empty store; the EnhancedProperties constructor replaces it, while the File and
     * bundle constructors fill this default one.
     */
    private EnhancedProperties properties = new EnhancedProperties();
    /**
     * Set only by the File constructor; stays null otherwise, which turns off reload,
     * saveProperties(String) and the path getters.
     */
    private File file;

}
