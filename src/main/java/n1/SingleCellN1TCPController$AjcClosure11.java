/*
 * AspectJ around closure whose run calls homeSystem_aroundBody10 with the controller in slot 0 and
 * the join point in slot 1 of its state, always returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellN1TCPController$AjcClosure11 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure11(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		SingleCellN1TCPController.homeSystem_aroundBody10((SingleCellN1TCPController) state[0],
		        (JoinPoint) state[1]);
		return null;
	}
}
