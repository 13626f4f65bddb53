/*
 * Runs the setN1HardwareSpec body for around advice, taking the instance, the device specification
 * and the join point from state slots 0 to 2.
 */
package data.structure;

import model.N1DeviceSpecification;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure33 extends AroundClosure {

	public SingleCellSettings$AjcClosure33(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The specification is an object reference, so it is cast rather than unboxed.
		N1DeviceSpecification spec = (N1DeviceSpecification) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setN1HardwareSpec_aroundBody32(thiz, spec, ajc$thisJoinPoint);
		return null;
	}

}
