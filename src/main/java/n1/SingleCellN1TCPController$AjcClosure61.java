/*
 * AspectJ around closure whose run calls updateTestDialog_aroundBody60 with the controller, the
 * N1UnitTestViewFX held in slot 1 and the join point in slot 2, always returning null.
 */
package n1;

import gui_controller.N1UnitTestViewFX;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellN1TCPController$AjcClosure61 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure61(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		SingleCellN1TCPController.updateTestDialog_aroundBody60((SingleCellN1TCPController) state[0],
		        (N1UnitTestViewFX) state[1], (JoinPoint) state[2]);
		return null;
	}
}
