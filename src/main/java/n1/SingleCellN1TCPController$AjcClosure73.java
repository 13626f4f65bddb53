/*
 * AspectJ around closure whose run calls getNumAttempts_aroundBody72 with the controller and join
 * point from its state and hands back the count.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure73 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure73(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The body yields a primitive int, which Conversions.intObject boxes because run must
		// return an Object.
		return Conversions.intObject(SingleCellN1TCPController.getNumAttempts_aroundBody72((SingleCellN1TCPController) state[0],
		         (JoinPoint) state[1]));
	}
}
