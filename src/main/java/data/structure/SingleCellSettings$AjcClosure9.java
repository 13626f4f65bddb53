/*
 * Runs the setSingleCellOn body when around advice proceeds, using the instance, the on flag and
 * the join point held in state slots 0 to 2.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure9 extends AroundClosure {

	public SingleCellSettings$AjcClosure9(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The boxed boolean in slot 1 is unboxed before it is passed on.
		boolean on = Conversions.booleanValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSingleCellOn_aroundBody8(thiz, on, ajc$thisJoinPoint);
		return null;
	}

}
