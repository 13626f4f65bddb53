/*
 * AspectJ around closure whose run calls moveDown_aroundBody22 with the controller, a double and
 * the join point taken from its state array, returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure23 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure23(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slot 1 holds a boxed number, so Conversions.doubleValue turns it back into the primitive
		// double.
		SingleCellN1TCPController.moveDown_aroundBody22((SingleCellN1TCPController) state[0],
				Conversions.doubleValue(state[1]), (JoinPoint) state[2]);
		return null;
	}
}
