/*
 * Template kinds, each paired with a mixed-case text that toString returns instead of the constant
 * name.
 */
package com.valviTec.filterbuilder;

public enum TemplateType {
	GENERIC("Generic"), 
	SENSORTEMPLATE("SensorTemplate"), 
	LEGACYSENSORTEMPLATE("LegacySensorTemplate"), 
	SENSORANALYZER("SensorAnalyzer"), 
	SENSORPARSER("SensorParser"), 
	SENSORCONNECTION("SensorConnection"), 
	SENSORCONFIGURATION("SensorConfiguration");
	
	private final String camelCaseText;
	
	private TemplateType(String text) {
		this.camelCaseText = text;
	}
	
	@Override
	public String toString() {
		return this.camelCaseText;
	}
	
	/**
	 * Matches by upper-casing the input, so "SensorParser" maps to SENSORPARSER; text matching no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	public static TemplateType getEnum(String value) {
		return TemplateType.valueOf(value.toUpperCase());
	}
}
