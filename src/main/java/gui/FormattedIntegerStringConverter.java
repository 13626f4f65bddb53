/*
 * Converts between Integer values and text with a caller-supplied DecimalFormat; null or blank
 * text gives null, and a ParseException is rethrown as a RuntimeException without logging.
 */
package gui;

import java.text.DecimalFormat;
import java.text.ParseException;

import javafx.util.StringConverter;

public class FormattedIntegerStringConverter extends StringConverter<Integer>{
	
	private DecimalFormat decimalFormat;
	
	public FormattedIntegerStringConverter(DecimalFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}

	@Override
	public String toString(Integer object) {
		if(object == null) return "";
		return decimalFormat.format(object);
	}

	@Override
	public Integer fromString(String string) {
		try {
			if(string == null) return null;
			string = string.trim();
			if(string.length() < 1) return null;
			// intValue truncates any parsed fraction, so "3.9" becomes 3.
			return decimalFormat.parse(string).intValue();
		} catch (ParseException ex) {
			throw new RuntimeException(ex);
		}
	}

}
