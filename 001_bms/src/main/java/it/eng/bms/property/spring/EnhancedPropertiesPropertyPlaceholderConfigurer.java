package it.eng.bms.property.spring;

import it.eng.bms.property.EnhancedProperties;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.CollectionUtils;

public class EnhancedPropertiesPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	private EnhancedProperties enhancedProperties;
	/**
	 * A copy of the flag is kept here because mergeProperties reads it. The setter also forwards
	 * it to the parent.
	 */
	private boolean localOverride = false;
	private Properties[] localProperties;

	public EnhancedPropertiesPropertyPlaceholderConfigurer() {
		super();
	}

	/**
	 * Set whether local properties override properties from files.
	 * <p>Default is "false": Properties from files override local defaults.
	 * Can be switched to "true" to let local properties override defaults
	 * from files.
	 * @see #setLocations
	 * @see #setProperties
	 */
	@Override
	public void setLocalOverride(boolean localOverride) {
		super.setLocalOverride(localOverride);
		this.localOverride = localOverride;
	}

	/**
	 * Set a local properties, e.g. via the "props" tag in XML bean definitions.
	 * These can be considered defaults, to be overridden by properties
	 * configured in {@link #setLocations locations}.
	 */
	@Override
	public void setProperties(Properties properties) {
	    super.setProperties(properties);
		// Each call replaces the array, so only the properties passed last are merged.
		this.localProperties = new Properties[] { properties };
	}

	@Override
	protected Properties mergeProperties() throws IOException {
		// A new instance is built on every call, so getProperties returns the result of the latest
		// merge only.
		enhancedProperties = new EnhancedProperties();
		// Whatever is merged later wins. With localOverride the files go in first and local
		// entries overwrite them; otherwise the files overwrite the local entries.
		if (this.localOverride) {
			// Load properties from file upfront, to let local properties override.
			loadProperties(enhancedProperties);
		}
		if (this.localProperties != null) {
			for (Properties localProp : this.localProperties) {
				CollectionUtils.mergePropertiesIntoMap(localProp, enhancedProperties);
			}
		}
		if (!this.localOverride) {
			// Load properties from file afterwards, to let those properties override.
			loadProperties(enhancedProperties);
		}
		return enhancedProperties;
	}

	/**
	 * Return the {@link Properties} instance built by the last call to
	 * {@link #mergeProperties()}, or null if it has not been called yet.
	 * @see #mergeProperties()
	 */
	public Properties getProperties() {
	    return enhancedProperties;
	}
}
