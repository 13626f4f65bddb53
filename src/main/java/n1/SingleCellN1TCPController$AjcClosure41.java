/*
 * AspectJ around closure whose run calls isConnected_aroundBody40 with the controller and join
 * point from its state and hands back the result.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure41 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure41(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The body yields a primitive boolean, which Conversions.booleanObject boxes because run
		// must return an Object.
		return Conversions.booleanObject(SingleCellN1TCPController.isConnected_aroundBody40((SingleCellN1TCPController) state[0],
		         (JoinPoint) state[1]));
	}
}
