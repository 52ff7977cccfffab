package it.eng.bms.property;

/**
 * Marker fra complex data delle property
 *
 */
public interface ComplexData {
	
}
