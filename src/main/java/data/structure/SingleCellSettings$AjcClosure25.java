/*
 * Runs the setWellType body for around advice, with the instance, the well type and the join point
 * taken from state slots 0, 1 and 2.
 */
package data.structure;

import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.WellType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure25 extends AroundClosure {

	public SingleCellSettings$AjcClosure25(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// A plain cast is enough because the well type is a reference value rather than a boxed
		// primitive.
		WellType wellType = (WellType) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setWellType_aroundBody24(thiz, wellType, ajc$thisJoinPoint);
		return null;
	}

}
