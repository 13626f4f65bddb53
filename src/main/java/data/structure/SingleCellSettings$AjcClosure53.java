/*
 * Runs the single-argument setSortingSpeedAndDelay body for around advice, with the instance, the
 * speed setting and the join point taken from state slots 0 to 2.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure53 extends AroundClosure {

	public SingleCellSettings$AjcClosure53(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		SingleCellSettings.SingleCellSpeedSettings speed = (SingleCellSettings.SingleCellSpeedSettings) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		// This closure targets body 52; the three-argument overload uses body 54.
		SingleCellSettings.setSortingSpeedAndDelay_aroundBody52(thiz, speed, ajc$thisJoinPoint);
		return null;
	}

}
