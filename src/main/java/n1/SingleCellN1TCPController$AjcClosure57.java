/*
 * AspectJ around closure whose run calls runSweepingRoutine_aroundBody56 with the controller, an
 * int and the join point from its state array, returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure57 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure57(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slot 1 holds a boxed integer, which Conversions.intValue unboxes.
		SingleCellN1TCPController.runSweepingRoutine_aroundBody56((SingleCellN1TCPController) state[0],
		        Conversions.intValue(state[1]), (JoinPoint) state[2]);
		return null;
	}
}
