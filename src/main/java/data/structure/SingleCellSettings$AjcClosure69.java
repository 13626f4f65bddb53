/*
 * Runs the setTemplateLoaded body when around advice proceeds, unpacking the instance, the flag
 * and the join point from state slots 0 to 2.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure69 extends AroundClosure {

	public SingleCellSettings$AjcClosure69(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The flag in slot 1 is unboxed to a boolean before the call.
		boolean templateLoaded = Conversions.booleanValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setTemplateLoaded_aroundBody68(thiz, templateLoaded, ajc$thisJoinPoint);
		return null;
	}

}
