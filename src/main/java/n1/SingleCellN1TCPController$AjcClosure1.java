/*
 * AspectJ around closure whose run replays a call to moveToPositionXYZ_aroundBody0 from its saved
 * state: the controller, three Optional values, then the join point.
 */
package n1;

import java.util.Optional;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellN1TCPController$AjcClosure1 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Arguments are read from this.state in that fixed slot order, not from the args
		// parameter; the method always returns null.
		SingleCellN1TCPController.moveToPositionXYZ_aroundBody0((SingleCellN1TCPController) state[0],
				(Optional) state[1], (Optional) state[2], (Optional) state[3],
		        (JoinPoint) state[4]);
		return null;
	}
}
