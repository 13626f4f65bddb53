/*
 * Carries a clog timing, type and size supplied at construction and returns them through the
 * overridden ClogDescription getters. There are no setters, so the three values never change, and
 * nulls are stored as given.
 */
package model;

public class UserClogDescription extends ClogDescription {
	
	private ClogDescription.ClogTiming clogTiming;
	private ClogDescription.ClogType clogType;
	private ClogDescription.ClogSize clogSize;
	
	public UserClogDescription(ClogDescription.ClogTiming clogTiming, ClogDescription.ClogType clogType, ClogDescription.ClogSize clogSize) {
		this.clogTiming = clogTiming;
		this.clogType = clogType;
		this.clogSize = clogSize;
	}
	
	@Override
	public ClogDescription.ClogType getClogType(){
		return clogType;
	}
	
	@Override
	public ClogDescription.ClogSize getClogSize(){
		return clogSize;
	}
	
	@Override
	public ClogDescription.ClogTiming getClogTiming(){
		return clogTiming;
	}
	
}
