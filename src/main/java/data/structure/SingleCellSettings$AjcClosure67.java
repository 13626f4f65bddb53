/*
 * Runs the setPCRDispensingAvailable body for around advice, passing it the instance, the
 * availability flag and the join point captured in the state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure67 extends AroundClosure {

	public SingleCellSettings$AjcClosure67(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The boxed boolean in slot 1 is unboxed to the primitive flag that the body method takes.
		boolean PCRDispensingAvailable = Conversions.booleanValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setPCRDispensingAvailable_aroundBody66(thiz, PCRDispensingAvailable, ajc$thisJoinPoint);
		return null;
	}

}
