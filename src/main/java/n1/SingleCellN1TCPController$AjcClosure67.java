/*
 * AspectJ around closure whose run calls getM96xPosition_aroundBody66 with the controller and join
 * point from its state and returns that result directly.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellN1TCPController$AjcClosure67 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure67(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		return SingleCellN1TCPController.getM96xPosition_aroundBody66((SingleCellN1TCPController) state[0],
		         (JoinPoint) state[1]);
	}
}
