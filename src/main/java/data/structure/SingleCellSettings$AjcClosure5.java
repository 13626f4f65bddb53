/*
 * Runs the setCellsPerWell body for around advice, taking the instance, the cell count and the
 * join point from slots 0, 1 and 2 of the captured state.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure5 extends AroundClosure {

	public SingleCellSettings$AjcClosure5(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The count is unboxed to a short rather than an int, matching the body method's parameter
		// type.
		short cellsPerWell = Conversions.shortValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setCellsPerWell_aroundBody4(thiz, cellsPerWell, ajc$thisJoinPoint);
		return null;
	}

}
