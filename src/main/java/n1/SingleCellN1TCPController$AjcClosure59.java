/*
 * AspectJ around closure whose run calls runDippingRoutine_aroundBody58 with the controller, an
 * int and the join point from its state array, returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure59 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure59(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slot 1 holds a boxed integer, which Conversions.intValue unboxes.
		SingleCellN1TCPController.runDippingRoutine_aroundBody58((SingleCellN1TCPController) state[0],
		        Conversions.intValue(state[1]), (JoinPoint) state[2]);
		return null;
	}
}
