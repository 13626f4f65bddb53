/*
 * Runs the setDebuggingFlag body when around advice proceeds, using the instance, flag and join
 * point stored in slots 0 to 2 of the captured state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure11 extends AroundClosure {

	public SingleCellSettings$AjcClosure11(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		boolean debugging = Conversions.booleanValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setDebuggingFlag_aroundBody10(thiz, debugging, ajc$thisJoinPoint);
		// The setter body yields no value, so null goes back to the advice.
		return null;
	}

}
