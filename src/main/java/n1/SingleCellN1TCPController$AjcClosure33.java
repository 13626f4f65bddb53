/*
 * AspectJ around closure whose run calls messageView_aroundBody32 with the controller, a String
 * from slot 1 and the join point from slot 2, returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellN1TCPController$AjcClosure33 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure33(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		SingleCellN1TCPController.messageView_aroundBody32((SingleCellN1TCPController) state[0],
				(String) state[1], (JoinPoint) state[2]);
		return null;
	}
}
