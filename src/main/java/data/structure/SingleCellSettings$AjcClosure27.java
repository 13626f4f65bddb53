/*
 * Runs the setPrefillVolumeUL body for around advice, passing it the instance, the prefill volume
 * and the join point captured in the state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure27 extends AroundClosure {

	public SingleCellSettings$AjcClosure27(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The volume sits boxed in slot 1 and is unboxed to a double for the body method.
		double prefillVolume = Conversions.doubleValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setPrefillVolumeUL_aroundBody26(thiz, prefillVolume, ajc$thisJoinPoint);
		return null;
	}

}
