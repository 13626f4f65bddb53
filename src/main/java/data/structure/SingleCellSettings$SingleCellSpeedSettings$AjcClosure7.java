/*
 * Runs the static getEnum body of the speed-settings enum for around advice, with the input string
 * in slot 0 and the join point in slot 1.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$SingleCellSpeedSettings$AjcClosure7 extends AroundClosure {

	public SingleCellSettings$SingleCellSpeedSettings$AjcClosure7(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		String s = (String) state[0];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[1];
		// Whatever getEnum_aroundBody6 returns is handed straight back to the advice.
		return SingleCellSettings.SingleCellSpeedSettings.getEnum_aroundBody6(s, ajc$thisJoinPoint);
	}

}
