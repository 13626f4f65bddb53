/*
 * AspectJ around closure whose run calls runTestPlatesNoStopping_aroundBody46 with six state
 * slots: the controller, two int values, a Runnable, a boolean and the join point.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure47 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure47(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The int and boolean slots arrive boxed and are unboxed through Conversions; the method
		// always returns null.
		SingleCellN1TCPController.runTestPlatesNoStopping_aroundBody46((SingleCellN1TCPController) state[0],
				Conversions.intValue(state[1]), Conversions.intValue(state[2]), (Runnable) state[3],
				Conversions.booleanValue(state[4]), (JoinPoint) state[5]);
		return null;
	}
}
