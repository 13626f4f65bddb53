/*
 * Runs the setDilutionPercent body for around advice, passing it the instance, the percentage and
 * the join point stored in the captured state.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure35 extends AroundClosure {

	public SingleCellSettings$AjcClosure35(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The percentage is unboxed from slot 1 to the double parameter of the body method.
		double percent = Conversions.doubleValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setDilutionPercent_aroundBody34(thiz, percent, ajc$thisJoinPoint);
		return null;
	}

}
