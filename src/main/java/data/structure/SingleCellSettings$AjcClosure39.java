/*
 * Runs the setPhaseDelayChA body for around advice, taking the instance, the delay and the join
 * point from the captured state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure39 extends AroundClosure {

	public SingleCellSettings$AjcClosure39(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The boxed delay in slot 1 becomes the double passed on as chADelay.
		double chADelay = Conversions.doubleValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setPhaseDelayChA_aroundBody38(thiz, chADelay, ajc$thisJoinPoint);
		return null;
	}

}
