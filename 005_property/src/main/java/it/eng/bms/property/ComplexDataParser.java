/*
 * Converts a property's string value into ComplexData; EnhancedProperties passes only non-empty
 * values.
 */
package it.eng.bms.property;

public interface ComplexDataParser {
	public ComplexData parse(String value) throws Exception;
}
