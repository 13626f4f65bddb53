/*
 * Runs the setPlateAnalysis body when around advice proceeds, using the instance, flag and join
 * point held in the captured state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure31 extends AroundClosure {

	public SingleCellSettings$AjcClosure31(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The boolean in slot 1 is unboxed and passed on as rb.
		boolean rb = Conversions.booleanValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setPlateAnalysis_aroundBody30(thiz, rb, ajc$thisJoinPoint);
		return null;
	}

}
