/*
 * Runs the speed-settings valueOf body for around advice, with the name in slot 0 and the join
 * point in slot 1, because a static method has no instance slot.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$SingleCellSpeedSettings$AjcClosure3 extends AroundClosure {

	public SingleCellSettings$SingleCellSpeedSettings$AjcClosure3(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		String name = (String) state[0];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[1];
		// The looked-up constant goes back to the advice as is.
		return SingleCellSettings.SingleCellSpeedSettings.valueOf_aroundBody2(name, ajc$thisJoinPoint);
	}

}
