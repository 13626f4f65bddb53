/*
 * Runs the setTransitTimeC body for around advice, handing it the instance, the Duration and the
 * join point captured in the state array.
 */
package data.structure;

import java.time.Duration;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure77 extends AroundClosure {

	public SingleCellSettings$AjcClosure77(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The Duration in slot 1 needs only a cast, no unboxing.
		Duration val = (Duration) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setTransitTimeC_aroundBody76(thiz, val, ajc$thisJoinPoint);
		return null;
	}

}
