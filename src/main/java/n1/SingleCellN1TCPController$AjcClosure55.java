/*
 * AspectJ around closure whose run calls makeRunWellLoop_aroundBody54 with the controller, an int,
 * a Runnable, a boolean and the join point from its state.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure55 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure55(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The body's result is returned as is, with no boxing step, so the proceeding advice
		// receives it unchanged.
		return SingleCellN1TCPController.makeRunWellLoop_aroundBody54((SingleCellN1TCPController) state[0],
				Conversions.intValue(state[1]), (Runnable) state[2], Conversions.booleanValue(state[3]),
				(JoinPoint) state[4]);
	}
}
