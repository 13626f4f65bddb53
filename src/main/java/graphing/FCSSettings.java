/*
 * Groups one FCSSetting per parameter in a public array. Equality is element by element through
 * FCSSetting.equals. toString prints one setting per line.
 */
package graphing;

import java.io.Serializable;
import java.util.Arrays;

public class FCSSettings implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public FCSSetting[] settings;
	
	/**
	 * Leaves settings null; the array must be assigned before toString, which iterates it.
	 */
	public FCSSettings() {
		super();
	}

	public FCSSettings(int num_par){
		
		settings = new FCSSetting[num_par];
		for(int i = 0; i<num_par; i++) {
			settings[i] = new FCSSetting();
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		FCSSettings other = (FCSSettings) obj;
		if (!Arrays.equals(this.settings, other.settings))
			return false;
		return true;
	}
	
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
	    for (FCSSetting fcsSetting : settings) {
	    	buffer.append(fcsSetting.toString());
	    	buffer.append(System.lineSeparator());
		}
		
		return buffer.toString();
	}
}
