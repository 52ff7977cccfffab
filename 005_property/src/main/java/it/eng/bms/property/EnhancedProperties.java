package it.eng.bms.property;

import it.eng.bms.lang.LangUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Un classe per gestire le proprietà in maniera più avanzata.
 * Permette di includere blocchi di proprietà tramite la dichiarazione <br/>
 * <br/>
 * Permette di gestire parentela tra le proprietà.<br/>
 * Per esempio se è presente una proprietà con il nome <code>folder</code> nel ciclo di load
 * verrà sostituita in tutte le proprietà che referenzieranno la variabile <code>folder</code>.<br/>
 * 
 * Possono essere dichiarate delle variabili di sistema che non sono implicitamente inseribili
 * nelle properties ma devono essere dichiarate con il prefisso <code>system.</code> per esempio
 * <code>${system.java.io.tmpdir}</code><br/>
 * Con il prefisso <code>env.</code> si possono usare le variabili di ambiente<br/>
 * 
 * Possibilità di definire una sezione di properties con il contatto @<code>{os->[linux|windows]}</code> che permette
 * di definire sezioni di proprietà differenti se su sistema Linux o se su sistema Windows.
 * 
 * Possibilità di generare una data runtime tramite l'espressione <code>${now(pattern)}</code> nel
 * quale il pattern è passato come argomento della funzione.
 *
 */
public class EnhancedProperties extends Properties {

	private static final long serialVersionUID = 8542616281872128130L;
	/**
	 * Matches the whole key. For example, path{os->linux} gives realKey "path", metadata key "os"
	 * and value "linux".
	 */
	private static final Pattern patternMetadata = Pattern.compile("([^\\{]*)\\{(.*)->(.*)\\}");
	private static final Pattern patternInclude  = Pattern.compile("#<include \"(.*)\">",Pattern.CASE_INSENSITIVE);
	private static final Pattern pattern         = Pattern.compile("\\$\\{([^\\}]+)\\}",Pattern.CASE_INSENSITIVE);
	/**
	 * A call such as ${now(...)} also fits the plain placeholder pattern, but that name never
	 * matches a key, so only this pattern acts on it.
	 */
	private static final Pattern patternFunctions = Pattern.compile("\\$\\{([^\\)\\}]+)\\((\"?[^\"]+?\"?)\\)\\}",Pattern.CASE_INSENSITIVE);
	private static final Pattern patternMaps     = Pattern.compile("\\[([^\\]]+)\\]",Pattern.CASE_INSENSITIVE);
	private static final Pattern patternFriendlyDatetime = Pattern.compile("(\\d{1,2})[^\\d]+(\\d{1,2})[^\\d]+(\\d{2,4})[^\\d]*(?:(\\d{1,2})[^\\d]+(\\d{1,2})[^\\d]*(\\d{1,2})?)?",Pattern.CASE_INSENSITIVE);
	private static final Pattern patternFriendlyTime     = Pattern.compile("(\\d{1,2}):(\\d{1,2}):?(\\d{1,2})?",Pattern.CASE_INSENSITIVE);
	
	private static final String[] booleans = new String[]{"true","y","yes","t","si","s","vero"};
	
	private static EnhancedProperties instance = null;
	
	/**
	 * Starts empty; the caller supplies content through load.
	 */
	public EnhancedProperties(){}

	private EnhancedProperties(String fileName) throws IOException{
		this(fileName,null);
	}
	
	private EnhancedProperties(String fileName, Locale locale) throws IOException{
		if(StringUtils.isBlank(fileName)){
			fileName = "main.properties";
		}
		String localizedFileName = fileName;
		if(locale != null){
			// The name is cut at the first dot. "main.properties" with it_IT gives
			// "main_it_IT.properties", and "app.conf.properties" gives "app_it_IT.properties".
			localizedFileName = fileName.substring(0, fileName.indexOf('.'));
			localizedFileName = localizedFileName + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties";
		}
		InputStream is = getClass().getClassLoader().getResourceAsStream(localizedFileName);
		if(is == null){
			// A missing file raises a RuntimeException, not an IOException, so getInstance does
			// not catch it.
			throw new RuntimeException("File: '" + localizedFileName + "' not found by Classloader: '" + getClass().getClassLoader() + "'");
		}
		try {
			load(is);
		} finally {
			is.close();
		}
	}
	
	/**
	 * Creates one shared instance from main.properties. Later calls return that same object.
	 */
	public static synchronized EnhancedProperties getInstance(){
		if(instance == null){
			try {
				instance = new EnhancedProperties("");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}
	
	/**
	 * The locale applies only when this call creates the instance. Once one exists, it is returned
	 * whatever locale is passed.
	 */
	public static synchronized EnhancedProperties getInstance(Locale locale){
		if(instance == null){
			try {
				instance = new EnhancedProperties("",locale);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}
	
	private InputStream processIncludes(InputStream inStream) throws IOException{
		String propertyContent = IOUtils.toString(inStream, "ISO-8859-1");
		Matcher matcher = patternInclude.matcher(propertyContent);
		// The matcher scans the text as it was read, so include directives inside an included file
		// are left unexpanded. Every copy of the same directive is replaced at once.
		while(matcher.find()){
			String filename = matcher.group(1);
			InputStream is = getClass().getClassLoader().getResourceAsStream(filename);
			if(is == null){
				throw new IOException("Include \"" + filename + "\" non found!");
			}
			propertyContent = StringUtils.replace(propertyContent, matcher.group(0), IOUtils.toString(is, "ISO-8859-1"));
			is.close();
		}
		
		return IOUtils.toInputStream(propertyContent, "ISO-8859-1");
	}
	
	/**
	 * Only the first ${...} in the value is examined. It counts only when it names an existing key
	 * without the system. or env. prefix.
	 */
	private boolean hasManyVars(String value){
		Matcher m = pattern.matcher(value);
		if(m.find()){
			String varName = m.group(1);
			if(containsKey(varName) && !varName.startsWith("system.") && !varName.startsWith("env.")){
				return true;
			}
		}
		
		return false;
	}
	
	private boolean hasManyVarsInAll(){
		Enumeration<Object> enumeration = keys(); 
		int count = 0;
		while(enumeration.hasMoreElements()){
			String key = (String) enumeration.nextElement();
			String value = getProperty(key);

			if(hasManyVars(value)){
				count++;
			}
		}
		
		return count > 0;
	}
	
	@Override
	public synchronized void load(InputStream inStream) throws IOException {
		super.load(processIncludes(inStream));
		
		Enumeration<Object> enumeration = keys(); 
		while(enumeration.hasMoreElements()){
			String key = (String) enumeration.nextElement();
			String value = getProperty(key);
			
			if(value == null){
				continue;
			}
			
			// Gestione variabili di sistema
			Matcher m = pattern.matcher(value);
			while(m.find()){
				String varName = m.group(1);
				if(varName.startsWith("system.")){
					String systemKey = varName.substring("system.".length());
					if(System.getProperties().containsKey(systemKey)){
						// A system or env placeholder whose variable is not defined stays in the
						// value literally. hasManyVars skips these prefixes, so they do not keep
						// the resolution loop running.
						value = StringUtils.replace(value, "${system." + systemKey + "}", System.getProperty(systemKey));
					}
				}
				else if(varName.startsWith("env.")){
					String systemKey = varName.substring("env.".length());
					if(System.getenv().containsKey(systemKey)){
						value = StringUtils.replace(value, "${env." + systemKey + "}", System.getenv(systemKey));
					}
				}
			}
			
			// Gestione metadata
			Matcher mm = patternMetadata.matcher(key);
			if(mm.matches()){
				String realKey = mm.group(1);
				String metadataKey = mm.group(2);
				String metadataValue = mm.group(3);
				if(metadataKey.equalsIgnoreCase("os")){
					String osName = System.getProperty("os.name");
					// The check is a substring test against the lower-cased os.name. For example,
					// folder{os->windows} becomes folder when os.name contains "windows", and the
					// entry is dropped on any other system.
					if(osName.toLowerCase().indexOf(metadataValue) == -1){
						remove(key);
						continue;
					}
					else{
						remove(key);
						key = realKey;
					}
				}
			}
			
			Matcher mf = patternFunctions.matcher(value);
			while(mf.find()){
				String functionName = mf.group(1);
				String parameters = mf.group(2);
				if(functionName.equalsIgnoreCase("now")){
					String pattern = parameters;
					// Strips one leading and one trailing quote, so now('yyyyMMdd') and
					// now("yyyyMMdd") both use yyyyMMdd. A pattern that SimpleDateFormat rejects
					// throws IllegalArgumentException out of load.
					if(pattern.startsWith("'") || pattern.startsWith("\"")){
						pattern = pattern.substring(1);
					}
					if(pattern != null && (pattern.endsWith("'") || pattern.endsWith("\""))){
						pattern = pattern.substring(0,pattern.length()-1);
					}
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					value = StringUtils.replace(value, mf.group(0), sdf.format(new Date()));
				}
			}
			
			setProperty(key, value);
		}
		
		// Gestione delle parentele tra chiavi
		// A pass that replaces nothing ends the loop, so keys that refer to themselves or to each
		// other stay literal.
		boolean replaced = true;
		while(replaced && hasManyVarsInAll()){
			replaced = false;
			enumeration = keys(); 
			while(enumeration.hasMoreElements()){
				String key = (String) enumeration.nextElement();
				String value = getProperty(key);
				
				if(value == null){
					continue;
				}
				
				Matcher m = pattern.matcher(value);
				while(m.find()){
					String varName = m.group(1);
					if(containsKey(varName)){
						if(!hasManyVars(getProperty(varName))){
							value = StringUtils.replace(value, "${" + varName + "}", getProperty(varName));
							replaced = true;
						}
					}
				}
				
				setProperty(key, value);
			}
		}
	}
	
	
	/**
	 * Restuisce la property in formato stringa
	 * Se il valore della property è vuoto viene ritornata come null
	 * @param key
	 * @return
	 */
	public String getPropertyAsString(String key){
		return LangUtil.changeEmpty(getProperty(key));
	}
	
	public String getPropertyAsString(String key, String defaultValue){
		return LangUtil.changeEmpty(getProperty(key),defaultValue);
	}
	
	
	/**
	 * Restuisce la property in formato intero.<br/>
	 * Se il valore della property è vuoto viene ritornata come null
	 * @param key
	 * @return
	 */
	public Integer getPropertyAsInt(String key){
		String val = LangUtil.changeEmpty(getProperty(key));
		// Non-numeric text throws NumberFormatException.
		if(StringUtils.isEmpty(val))
			return null;
		
		return Integer.parseInt(val);
	}
	
	/**
	 * Restuisce la property in formato intero.<br/>
	 * Se il valore della property è vuoto viene ritornata come null.<br/>
	 * Se la property non viene trovata viene ritornato il valore di default.<br/>
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Integer getPropertyAsInt(String key, int defaultValue){
		return LangUtil.changeEmpty(getProperty(key),defaultValue);
	}
	
	/**
	 * Restuisce la property in formato long.<br/>
	 * Se il valore della property è vuoto viene ritornata come null
	 * @param key
	 * @return
	 */
	public Long getPropertyAsLong(String key){
		String val = LangUtil.changeEmpty(getProperty(key));
		if(StringUtils.isEmpty(val))
			return null;
		
		return Long.parseLong(val);
	}
	
	/**
	 * Restuisce la property in formato long.<br/>
	 * Se il valore della property è vuoto viene ritornata come null.<br/>
	 * Se la property non viene trovata viene ritornato il valore di default.<br/>
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Long getPropertyAsLong(String key, long defaultValue){
		return LangUtil.changeEmpty(getProperty(key),defaultValue);
	}
	
	/**
	 * Restuisce la property in formato float.<br/>
	 * Se il valore della property è vuoto viene ritornata come null
	 * @param key
	 * @return
	 */
	public Float getPropertyAsFloat(String key){
		String val = LangUtil.changeEmpty(getProperty(key));
		if(StringUtils.isEmpty(val))
			return null;
		
		return Float.parseFloat(val);
	}
	
	/**
	 * Restuisce la property in formato float.<br/>
	 * Se il valore della property è vuoto viene ritornata come null.<br/>
	 * Se la property non viene trovata viene ritornato il valore di default.<br/>
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Float getPropertyAsFloat(String key, float defaultValue){
		return LangUtil.changeEmpty(getProperty(key),defaultValue);
	}
	
	/**
	 * Restuisce la property in formato double.<br/>
	 * Se il valore della property è vuoto viene ritornata come null
	 * @param key
	 * @return
	 */
	public Double getPropertyAsDouble(String key){
		String val = LangUtil.changeEmpty(getProperty(key));
		if(StringUtils.isEmpty(val))
			return null;
		
		return Double.parseDouble(val);
	}
	
	/**
	 * Restuisce la property in formato double.<br/>
	 * Se il valore della property è vuoto viene ritornata come null.<br/>
	 * Se la property non viene trovata viene ritornato il valore di default.<br/>
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Double getPropertyAsDouble(String key, double defaultValue){
		return LangUtil.changeEmpty(getProperty(key),defaultValue);
	}
	
	/**
	 * Restuisce la property in formato boolean<br/>
	 * Se il valore della property è vuoto viene ritornato null
	 * @param key
	 * @return
	 */
	public Boolean getPropertyAsBoolean(String key){
		String val = LangUtil.changeEmpty(getProperty(key));
		if(StringUtils.isEmpty(val))
			return null;
		
		// The match ignores case, so "Si" is true. Any other non-empty text, such as "no" or "1",
		// is false.
		for (int i = 0; i < booleans.length; i++) {
			if(booleans[i].equalsIgnoreCase(val)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Restuisce la property in formato boolean<br/>
	 * Se la property è vuota oppure non viene trovata viene ritornato il valore di default.
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Boolean getPropertyAsBoolean(String key, boolean defaultValue){
		// The raw value is used here. Only null or "" give the default; blank text like "  " gives
		// false.
		String val = getProperty(key);
		if(StringUtils.isEmpty(val))
			return defaultValue;
		
		for (int i = 0; i < booleans.length; i++) {
			if(booleans[i].equalsIgnoreCase(val)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Restuisce la property in formato data.<br/>
	 * Il formato della data è quasi piatto, cioè è:<br/>
	 * dd mm YYYY {hours:minutes:seconds}<br/>
	 * 
	 * <ul>
	 * 	<li>I valori delle ore minuti e secondi sono facoltativi</li>
	 * 	<li>I componenti della data possono avere separatori qualsiasi ('-','/',' ', ecc.)</li>
	 * </ul>
	 * 
	 * @param key
	 * @return
	 * @throws ConfigurationException
	 */
	public Date getPropertyAsDate(String key) throws ConfigurationException{
		String val = LangUtil.changeEmpty(getProperty(key));
		if(StringUtils.isEmpty(val))
			return null;
		
		// The time pattern is tried first. It takes only ':' between hours, minutes and seconds, so
		// a date written as 1-2-24 is read as a date. Milliseconds keep the current value.
		Matcher matcher = patternFriendlyTime.matcher(val);
		if(matcher.matches()){
			int hour   = Integer.parseInt(matcher.group(1));
			int minute = Integer.parseInt(matcher.group(2));
			int second = 0;
			if(StringUtils.isNotEmpty(matcher.group(3))){
				second = Integer.parseInt(matcher.group(3));
			}
			
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);
			
			return calendar.getTime();
			
		}
		else{
			matcher = patternFriendlyDatetime.matcher(val);
			if(matcher.matches()){
				int day   = Integer.parseInt(matcher.group(1));
				int month = Integer.parseInt(matcher.group(2)) - 1; // -1 perché ho il mese da 1 a 12 e l'api ha da 0 a 11
				int year = 0;
				String yearString = matcher.group(3);
				// Two digits get "20" prepended, so "99" becomes 2099. A three-digit year is used
				// as written.
				if(yearString.length() == 2){
					year         = Integer.parseInt("20" + yearString); // Gestione anni di due cifre
				}
				else{
					year         = Integer.parseInt(yearString);
				}
				
				int hour  = 0;
				if(StringUtils.isNotEmpty(matcher.group(4))){
					hour   = Integer.parseInt(matcher.group(4));
				}
				
				int minute = 0;
				if(StringUtils.isNotEmpty(matcher.group(5))){
					minute = Integer.parseInt(matcher.group(5));
				}
				
				int second = 0;
				if(StringUtils.isNotEmpty(matcher.group(6))){
					second = Integer.parseInt(matcher.group(6));
				}
				
				Calendar calendar = Calendar.getInstance();
				// Calendar is lenient by default, so out-of-range fields roll over instead of
				// failing.
				calendar.set(year, month, day, hour, minute, second);
				
				return calendar.getTime();
			}
			else{
				throw new ConfigurationException("Pattern della data non supportato!");
			}
		}
	}
	
	/**
	 * Ritorna la stringa in formato date usando il pattern come nella classe SimpleDateFormat
	 * Esempi di pattern:
	 * <ul>
	 * 	<li><code>dd-mm-yyyy HH:mm:ss</code></li>
	 * 	<li><code>MMM-dd-yyyy hh mm ss a, EEE</code></li>
	 * </ul>
	 * 
	 * @param key
	 * @param pattern
	 * @return
	 * @throws ConfigurationException
	 */
	public Date getPropertyAsDate(String key, String pattern) throws ConfigurationException{
		String val = LangUtil.changeEmpty(getProperty(key));
		
		if(StringUtils.isEmpty(val))
			return null;
		
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			return sdf.parse(val);
		}
		catch(ParseException e){
			throw new ConfigurationException(e);
		}
	}
	
	/**
	 * Ritorna la property in formato expressione regolare
	 * @param key
	 * @return
	 */
	public Pattern getPropertyAsRegExp(String key){
		String val = LangUtil.changeEmpty(getProperty(key));
		if(StringUtils.isEmpty(val))
			return null;
		
		// Invalid syntax throws PatternSyntaxException.
		return Pattern.compile(val);
	}

	/**
	 * Ritorna una lista di properties sulla base di un base path di una propertie
	 * 
	 * Esempio:
	 * <pre>
	 *  locations.0.name=Work
	 * 	locations.0.latitude=94.5
	 * 	locations.1.name=Home
	 * 	locations.1.latitude=12.5
	 * 	locations.2.name=Car
	 * 	locations.2.latitude=76.5
	 * </pre>
	 * @param keyPrefix
	 * @return
	 */
	public List<String> getPropertyAsList(String keyPrefix){
		List<String> values = new ArrayList<String>();
		
		Enumeration<Object> enumeration = keys();
		while(enumeration.hasMoreElements()){
			String key = (String) enumeration.nextElement();
			// This is a plain prefix test, so "locations.1" also collects "locations.10". Order
			// follows the table's enumeration, not the index numbers.
			if(key.startsWith(keyPrefix)){
				String val = getProperty(key);
				values.add(val);
			}
		}
		
		return values;
	}
	
	/**
	 * Ritorna la map come lista di properties basato sul primo path.
	 * 
	 * Esempio:
	 * <pre>
	 * 	locations[work].name=Work
	 * 	locations[home].name=Home
	 * 	locations[car]].latitude=86.5
	 * </pre>
	 * @param keyPrefix
	 * @return
	 */
	public Map<String,String> getPropertyAsMap(String keyPrefix){
		Map<String,String> map = new HashMap<String,String>();
		// The bracket is appended, so "locations" selects only keys starting with "locations[".
		keyPrefix += "[";
		
		Enumeration<Object> enumeration = keys();
		while(enumeration.hasMoreElements()){
			String key = (String) enumeration.nextElement();
			if(key.startsWith(keyPrefix)){
				Matcher m = patternMaps.matcher(key);
				// The map key is the text inside the first brackets. Several keys under the same
				// bracket overwrite each other, and whichever is enumerated last wins.
				if(m.find()){
					String val = getProperty(key);
					map.put(m.group(1), val);
				}
			}
		}

		return map;
	}
	
	/**
	 * Ritorna una classe con un dato nome qualificato, per esempio:
	 * 
	 * <pre>
	 * 	dao.itemdao=it.eng.sefa.dao.ItemDAOImpl
	 * </pre>
	 * 
	 * @param key
	 * @return
	 * @throws ClassNotFoundException
	 */
	public Class getPropertyAsClass(String key) throws ClassNotFoundException{
		String val = getProperty(key);
		if(StringUtils.isEmpty(val))
			return null;
		
		return Class.forName(val);
	}
	
	/**
	 * Empty or missing values return null without calling the parser. Parser exceptions propagate
	 * unchanged.
	 */
	public ComplexData getPropertyAsComplexData(String key, ComplexDataParser parser) throws Exception{
		String val = getProperty(key);
		if(StringUtils.isEmpty(val))
			return null;

		return parser.parse(val);
	}
	
	/**
	 * Ritorna una JavaBean settando le properties che iniziano per un dato prefix.
	 * Per esempio settando tutte le properties che contengono <code>ldap</code> in un JavaBean che ha come property nome e password per il login ldap:
	 * <pre>
	 * 	public class LoginLDAP{
	 *  	private String name;
	 *  	private String password;

	 *  	public LoginLDAP(){}
	 *  
	 *		public String getName() {
	 *			return name;
	 *		}
	 *		
	 *		public void setName(String name) {
	 *			this.name = name;
	 *		}
	 *		
	 *		public String getPassword() {
	 *			return password;
	 *		}
	 *		
	 *		public void setPassword(String password) {
	 *			this.password = password;
	 *		}
	 * 	}
	 * </pre>
	 * 
	 * Mandando come keyPrefix <code>ldap.</code>, questo metodo restituirà un JavaBean di tipo <code>LoginLDAP</code> con le properties <code>name</code> e <code>password</code>
	 * settate.<br/>
	 * 
	 * Le properties avrebbero potuto essere anche così:<br/>
	 * <pre>
	 * ldap.name=esempio
	 * ldap.password=changeme
	 * </pre>
	 * 
	 * @param keyPrefix
	 * @param klass
	 * @return
	 */
	public <T> T getPropertiesAsBean(String keyPrefix, Class<T> klass) throws ConfigurationException,Exception{
		Map<String, String> map = new HashMap<String, String>();
		
		Enumeration<Object> enumeration = keys();
		while(enumeration.hasMoreElements()){
			String key = (String) enumeration.nextElement();
			if(key.startsWith(keyPrefix)){
				String val = getProperty(key);
				// The bean property name is the key with the prefix removed. With prefix "ldap.",
				// "ldap.name" gives "name".
				map.put(key.substring(keyPrefix.length()),val);
			}
		}
		
		// Controllo che le properties obbligatorie ci siano e se ho un valore di default gli setto il valore nella mappa
		for(Field f:klass.getDeclaredFields()){
			if(f.isAnnotationPresent(Property.class)){
				Property ann = f.getAnnotation(Property.class);
				String key   = f.getName();
				String value = map.get(key);
				// Mandatory means the key must exist; an empty value still passes.
				if(ann.mandatory() && value == null)
					throw new ConfigurationException("La property \"" + keyPrefix + f.getName() + "\" e' stata dichiarata come obbligatoria!");
				
				if((value == null || "".equals(value)) && !"".equals(ann.defaultValue())){
					map.put(key, ann.defaultValue());
				}
			}
		}
		
		// klass needs an accessible no-arg constructor. BeanUtils converts the string values to
		// the setter types.
		T obj = klass.newInstance();
		BeanUtils.populate(obj, map);
		return obj;
	}
	
	public String getPropertyAsTemplate(String key, Map<String,Object> attributes){
		String val = getProperty(key);
		if(StringUtils.isEmpty(val))
			return null;
		
		StringTemplate template = new StringTemplate(val);
		// attributes must be non-null.
		for(Map.Entry<String, Object> entry:attributes.entrySet()){
			template.setAttribute(entry.getKey(), entry.getValue());
		}
		
		return template.toString();
	}
	
	public String getPropertyAsTemplate(String key, String defaultValue, Map<String,Object> attributes){
		String val = getProperty(key);
		if(StringUtils.isEmpty(val))
			val = defaultValue;
		
		StringTemplate template = new StringTemplate(val);
		for(Map.Entry<String, Object> entry:attributes.entrySet()){
			template.setAttribute(entry.getKey(), entry.getValue());
		}
		
		return template.toString();
	}
}
