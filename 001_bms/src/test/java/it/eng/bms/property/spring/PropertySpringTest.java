/*
 * Loads placeholder-context.xml twice and flips the configurer bean's localOverride before each
 * refresh. The first test checks that placeholders resolve through an
 * EnhancedPropertiesPropertyPlaceholderConfigurer. The second checks that ListEditor and MapEditor
 * turn comma-separated text into a List and a Map, and that they reject malformed text.
 */
package it.eng.bms.property.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class PropertySpringTest {

	/**
	 * Target bean whose List and Map setters receive the values converted from text by the custom
	 * editors.
	 */
	public static class Holder {
		private List<String> stores;
		private Map<String, String> speeds;

		public void setStores(List<String> stores) {
			this.stores = stores;
		}

		public void setSpeeds(Map<String, String> speeds) {
			this.speeds = speeds;
		}
	}

	private static GenericXmlApplicationContext context(boolean localOverride) {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.load("classpath:placeholder-context.xml");
		// The flag has to be put on the bean definition before refresh, because the configurer is
		// applied during refresh. With true, local properties win over file ones, which turns
		// "from-file" into "local".
		context.getBeanDefinition("configurer").getPropertyValues().add("localOverride", localOverride);
		context.refresh();
		return context;
	}

	@Test
	public void placeholdersComeFromEnhancedPropertiesMergedWithLocalOnes() {
		GenericXmlApplicationContext context = context(false);
		assertEquals(Arrays.asList("Ciao Mario", "from-file", "L"), context.getBean("values"));
		EnhancedPropertiesPropertyPlaceholderConfigurer configurer = context.getBean(EnhancedPropertiesPropertyPlaceholderConfigurer.class);
		assertEquals("Mario", configurer.getProperties().getProperty("app.user"));
		context.close();

		context = context(true);
		assertEquals(Arrays.asList("Ciao Mario", "local", "L"), context.getBean("values"));
		context.close();
	}

	@Test
	public void customEditorsSetListAndMapFromText() {
		GenericXmlApplicationContext context = context(false);
		Holder holder = context.getBean(Holder.class);
		assertEquals(Arrays.asList("redis", "memory", "jdbc"), holder.stores);
		Map<String, String> speeds = new HashMap<String, String>();
		speeds.put("if42eth2", "100");
		// A key may carry an empty value, while the text "if42eth2" alone and "a:1,b" are refused
		// below.
		speeds.put("if52eth1", "");
		assertEquals(speeds, holder.speeds);
		context.close();

		ListEditor list = new ListEditor();
		list.setAsText("memory");
		assertEquals(Arrays.asList("memory"), list.getValue());
		// Empty items from doubled or leading commas, and empty text, raise
		// IllegalArgumentException, whereas a single item with no comma is accepted.
		for (String bad : new String[] {"a,,b", ",a", ""}) {
			try {
				list.setAsText(bad);
				fail("list accepted: " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		// Each of these texts, empty text included, must raise IllegalArgumentException.
		for (String bad : new String[] {"if42eth2", "a:1,b", ""}) {
			try {
				new MapEditor().setAsText(bad);
				fail("map accepted: " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
