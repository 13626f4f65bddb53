/*
 * Runs the setEndRow body when around advice proceeds, unpacking the instance, row and join point
 * from the captured state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure21 extends AroundClosure {

	public SingleCellSettings$AjcClosure21(Object[] state) {
		super(state);
	}

	/**
	 * Every input comes from this.state; the os array passed to run is ignored.
	 */
	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		int row = Conversions.intValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setEndRow_aroundBody20(thiz, row, ajc$thisJoinPoint);
		return null;
	}

}
