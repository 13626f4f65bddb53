/*
 * Runs the setStartCol body for around advice, reading the instance, column and join point from
 * state slots 0 to 2.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure19 extends AroundClosure {

	public SingleCellSettings$AjcClosure19(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The boxed column in slot 1 is unboxed to the int that the body method takes.
		int col = Conversions.intValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setStartCol_aroundBody18(thiz, col, ajc$thisJoinPoint);
		return null;
	}

}
