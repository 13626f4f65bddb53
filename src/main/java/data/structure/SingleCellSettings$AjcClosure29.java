/*
 * Wraps a getter rather than a setter: it runs getPlateCalculatedPrefillHeight with the captured
 * instance, well-bottom Z value and join point, and hands the computed height back to the advice.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure29 extends AroundClosure {

	public SingleCellSettings$AjcClosure29(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		double wellBottomZ = Conversions.doubleValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		double ajc$result = SingleCellSettings.getPlateCalculatedPrefillHeight_aroundBody28(thiz, wellBottomZ, ajc$thisJoinPoint);
		// run must return an Object, so the double result is boxed with Conversions.doubleObject
		// instead of being returned as a primitive.
		return Conversions.doubleObject(ajc$result);
	}

}
