/*
 * Runs the setPlate body when around advice proceeds, handing it the instance, the plate and the
 * join point from state slots 0 to 2.
 */
package data.structure;

import n1.Plate;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure65 extends AroundClosure {

	public SingleCellSettings$AjcClosure65(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The plate is a reference value, so it is cast rather than unboxed.
		Plate pv = (Plate) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setPlate_aroundBody64(thiz, pv, ajc$thisJoinPoint);
		return null;
	}

}
