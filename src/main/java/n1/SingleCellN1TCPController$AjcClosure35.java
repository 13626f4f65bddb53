/*
 * AspectJ around closure whose run calls runRowColCommand_aroundBody34 using nine state slots: the
 * controller, six int values, a boolean and the join point last.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellN1TCPController$AjcClosure35 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure35(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slots 1 to 6 are unboxed with Conversions.intValue and slot 7 with booleanValue, so the
		// state must hold boxed values in exactly this order; the method returns null.
		SingleCellN1TCPController.runRowColCommand_aroundBody34((SingleCellN1TCPController) state[0],
				Conversions.intValue(state[1]), Conversions.intValue(state[2]), Conversions.intValue(state[3]),
				Conversions.intValue(state[4]), Conversions.intValue(state[5]), Conversions.intValue(state[6]),
				Conversions.booleanValue(state[7]), (JoinPoint) state[8]);
		return null;
	}
}
