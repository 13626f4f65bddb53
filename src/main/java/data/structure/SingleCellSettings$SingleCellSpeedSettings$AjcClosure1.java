/*
 * Runs the static values body of the speed-settings enum for around advice; with no instance to
 * carry, the join point sits alone in slot 0.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$SingleCellSpeedSettings$AjcClosure1 extends AroundClosure {

	public SingleCellSettings$SingleCellSpeedSettings$AjcClosure1(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[0];
		// The body's result is returned unchanged to the advice.
		return SingleCellSettings.SingleCellSpeedSettings.values_aroundBody0(ajc$thisJoinPoint);
	}

}
