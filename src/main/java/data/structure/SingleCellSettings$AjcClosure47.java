/*
 * Runs the setVolumeOverride body when around advice proceeds, using the instance, the override
 * flag and the join point held in state slots 0 to 2.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure47 extends AroundClosure {

	public SingleCellSettings$AjcClosure47(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		boolean volumeOverrideFlag = Conversions.booleanValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		// Null is returned because the setter body returns nothing for the advice to use.
		SingleCellSettings.setVolumeOverride_aroundBody46(thiz, volumeOverrideFlag, ajc$thisJoinPoint);
		return null;
	}

}
