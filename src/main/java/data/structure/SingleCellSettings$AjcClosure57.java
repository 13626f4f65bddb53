/*
 * Runs the setSortingSpeed body when around advice proceeds, passing the instance, the speed
 * setting and the join point captured in state slots 0 to 2.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure57 extends AroundClosure {

	public SingleCellSettings$AjcClosure57(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The speed setting is a reference value, so it is cast rather than unboxed.
		SingleCellSettings.SingleCellSpeedSettings val = (SingleCellSettings.SingleCellSpeedSettings) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSortingSpeed_aroundBody56(thiz, val, ajc$thisJoinPoint);
		return null;
	}

}
