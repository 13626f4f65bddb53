/*
 * Converts between Double values and text with a caller-supplied DecimalFormat, for JavaFX
 * controls that take a StringConverter; null or blank text maps to null, and unparsable text is
 * logged and rethrown unchecked.
 */
package gui;

import java.text.DecimalFormat;
import java.text.ParseException;

import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FormattedDoubleStringConverter extends StringConverter<Double>{
	
private static final Logger log = LogManager.getLogger(FormattedDoubleStringConverter.class);
	
	private DecimalFormat decimalFormat;
	
	public FormattedDoubleStringConverter(DecimalFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}

	@Override
	public String toString(Double object) {
		if(object == null) return "";
		return decimalFormat.format(object);
	}

	@Override
	public Double fromString(String string) {
		try {
			if(string == null) return null;
			string = string.trim();
			if(string.length() < 1) return null;
			// DecimalFormat.parse reads a leading number and ignores any trailing characters, so
			// "12.5abc" yields 12.5.
			return decimalFormat.parse(string).doubleValue();
		} catch (ParseException ex) {
			log.error("Exception formatting decimal", ex);
			throw new RuntimeException(ex);
		}
	}

}
