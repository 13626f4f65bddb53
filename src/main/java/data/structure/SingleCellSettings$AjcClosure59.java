/*
 * Runs the setSelectedWells body for around advice, handing it the instance, the two-dimensional
 * well array and the join point from the captured state.
 */
package data.structure;

import n1.WellGroupType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure59 extends AroundClosure {

	public SingleCellSettings$AjcClosure59(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// Slot 1 is cast to a WellGroupType[][] to match the body's parameter.
		WellGroupType[][] wells = (WellGroupType[][]) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSelectedWells_aroundBody58(thiz, wells, ajc$thisJoinPoint);
		return null;
	}

}
