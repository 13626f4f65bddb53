/*
 * AspectJ around closure whose run calls getSingleCellSettings_aroundBody62 with the controller
 * and join point from its state and returns that result directly.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellN1TCPController$AjcClosure63 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure63(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		return SingleCellN1TCPController.getSingleCellSettings_aroundBody62((SingleCellN1TCPController) state[0],
		         (JoinPoint) state[1]);
	}
}
