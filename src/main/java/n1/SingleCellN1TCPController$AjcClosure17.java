/*
 * AspectJ around closure whose run calls moveForward_aroundBody16 with the controller, a double
 * and the join point from its state array, returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure17 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure17(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slot 1 holds a boxed number, so Conversions.doubleValue turns it back into the primitive
		// double.
		SingleCellN1TCPController.moveForward_aroundBody16((SingleCellN1TCPController) state[0],
				Conversions.doubleValue(state[1]), (JoinPoint) state[2]);
		return null;
	}
}
