/*
 * Unpacks the captured state and runs the setSingleCellSheathFlowRate body when around advice
 * proceeds, passing the instance, flow rate and join point in that order.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure13 extends AroundClosure {

	public SingleCellSettings$AjcClosure13(Object[] state) {
		super(state);
	}

	/**
	 * The os argument is never read; the flow rate comes from slot 1 of the constructor's state.
	 */
	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		int flowRate = Conversions.intValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSingleCellSheathFlowRate_aroundBody12(thiz, flowRate, ajc$thisJoinPoint);
		return null;
	}

}
