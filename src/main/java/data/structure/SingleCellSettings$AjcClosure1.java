/*
 * Runs the setSizeOfPlate body for around advice, taking the settings instance, the size and the
 * join point from slots 0, 1 and 2 of the state array given to the constructor.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure1 extends AroundClosure {

	public SingleCellSettings$AjcClosure1(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// Slot 1 holds the size boxed as an Object, so it is unboxed to an int before the call.
		int size = Conversions.intValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSizeOfPlate_aroundBody0(thiz, size, ajc$thisJoinPoint);
		return null;
	}

}
