/*
 * Runs the setSortChannel body for around advice, passing it the instance, the sort channel and
 * the join point taken from the captured state array.
 */
package data.structure;

import com.weldezo.cyto.server.common.SortChannel;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSettings$AjcClosure81 extends AroundClosure {

	public SingleCellSettings$AjcClosure81(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// The channel is a reference value, so it is cast rather than unboxed.
		SortChannel val = (SortChannel) state[1];
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setSortChannel_aroundBody80(thiz, val, ajc$thisJoinPoint);
		return null;
	}

}
