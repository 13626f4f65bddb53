/*
 * Runs the setDispensingDelay body for around advice, taking the instance, the delay and the join
 * point from slots 0 to 2 of the captured state.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure3 extends AroundClosure {

	public SingleCellSettings$AjcClosure3(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The delay is unboxed from slot 1 to the double that the body method expects.
		double delay = Conversions.doubleValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setDispensingDelay_aroundBody2(thiz, delay, ajc$thisJoinPoint);
		return null;
	}

}
