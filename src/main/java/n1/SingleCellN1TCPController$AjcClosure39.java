/*
 * AspectJ around closure whose run calls sendStringCommand_aroundBody38 with the controller, the
 * String held in slot 1 and the join point in slot 2, returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellN1TCPController$AjcClosure39 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure39(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		SingleCellN1TCPController.sendStringCommand_aroundBody38((SingleCellN1TCPController) state[0],
				(String) state[1], (JoinPoint) state[2]);
		return null;
	}
}
