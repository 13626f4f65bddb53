/*
 * Runs the setSlugBufferPostSortStd body when around advice proceeds, passing the instance, the
 * Duration and the join point from state slots 0 to 2.
 */
package data.structure;

import java.time.Duration;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure73 extends AroundClosure {

	public SingleCellSettings$AjcClosure73(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// A Duration is an object, so it is cast directly.
		Duration val = (Duration) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSlugBufferPostSortStd_aroundBody72(thiz, val, ajc$thisJoinPoint);
		return null;
	}

}
