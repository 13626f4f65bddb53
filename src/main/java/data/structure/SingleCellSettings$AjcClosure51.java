/*
 * Runs the setSelectablePlateName body when around advice proceeds, handing it the instance, the
 * plate name and the join point from the captured state.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure51 extends AroundClosure {

	public SingleCellSettings$AjcClosure51(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The name is cast straight from slot 1, since a String needs no unboxing.
		String selectablePlateName = (String) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSelectablePlateName_aroundBody50(thiz, selectablePlateName, ajc$thisJoinPoint);
		return null;
	}

}
