/*
 * Runs the speed-settings toString body for around advice, taking the enum constant from slot 0
 * and the join point from slot 1, and returns the resulting text.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$SingleCellSpeedSettings$AjcClosure5 extends AroundClosure {

	public SingleCellSettings$SingleCellSpeedSettings$AjcClosure5(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		// For this instance method, slot 0 holds the constant itself rather than a
		// SingleCellSettings.
		SingleCellSettings.SingleCellSpeedSettings thiz = (SingleCellSettings.SingleCellSpeedSettings) state[0];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[1];
		return SingleCellSettings.SingleCellSpeedSettings.toString_aroundBody4(thiz, ajc$thisJoinPoint);
	}

}
