/*
 * Runs the setFocusingWell body for around advice, taking the instance, the well string and the
 * join point from the captured state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure63 extends AroundClosure {

	public SingleCellSettings$AjcClosure63(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		String val = (String) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setFocusingWell_aroundBody62(thiz, val, ajc$thisJoinPoint);
		return null;
	}

}
