/*
 * AspectJ around closure whose run calls addToCommandQueue_aroundBody74 with the controller, the
 * Runnable held in slot 1 and the join point in slot 2, always returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellN1TCPController$AjcClosure75 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure75(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		SingleCellN1TCPController.addToCommandQueue_aroundBody74((SingleCellN1TCPController) state[0],
				(Runnable) state[1], (JoinPoint) state[2]);
		return null;
	}
}
