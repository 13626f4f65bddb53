/*
 * Hands the captured instance, dead volume and join point to setDeadVolume_aroundBody14 when
 * around advice proceeds.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure15 extends AroundClosure {

	public SingleCellSettings$AjcClosure15(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The slot order must match the order in which the state was packed: instance first, the
		// boxed volume second, the join point third.
		double deadVolume = Conversions.doubleValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setDeadVolume_aroundBody14(thiz, deadVolume, ajc$thisJoinPoint);
		return null;
	}

}
