/*
 * Runs the setPlateZOffset body for around advice, taking the instance, the offset and the join
 * point from the captured state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure45 extends AroundClosure {

	public SingleCellSettings$AjcClosure45(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The offset is unboxed from slot 1 to match the double parameter of the body.
		double offset = Conversions.doubleValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setPlateZOffset_aroundBody44(thiz, offset, ajc$thisJoinPoint);
		return null;
	}

}
