/*
 * Runs the setPhaseDelayChC body for around advice, taking the instance, the delay and the join
 * point from the captured state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure41 extends AroundClosure {

	public SingleCellSettings$AjcClosure41(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The boxed delay in slot 1 becomes the double passed on as chCDelay.
		double chCDelay = Conversions.doubleValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setPhaseDelayChC_aroundBody40(thiz, chCDelay, ajc$thisJoinPoint);
		return null;
	}

}
