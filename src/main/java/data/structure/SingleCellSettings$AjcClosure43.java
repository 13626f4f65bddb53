/*
 * Runs the setSingleCellMode body when around advice proceeds, handing it the instance, mode and
 * join point captured in state slots 0 to 2.
 */
package data.structure;

import enums.SingleCellMode;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure43 extends AroundClosure {

	public SingleCellSettings$AjcClosure43(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The mode is a reference value, so a cast is enough here.
		SingleCellMode mode = (SingleCellMode) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSingleCellMode_aroundBody42(thiz, mode, ajc$thisJoinPoint);
		return null;
	}

}
