/*
 * Runs the setDilutionLength body when around advice proceeds, unpacking the instance, length and
 * join point from state slots 0 to 2.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure37 extends AroundClosure {

	public SingleCellSettings$AjcClosure37(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// Slot 1 is unboxed to the int that the body takes.
		int length = Conversions.intValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setDilutionLength_aroundBody36(thiz, length, ajc$thisJoinPoint);
		return null;
	}

}
