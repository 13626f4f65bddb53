/*
 * AspectJ around-advice closure whose run ignores its arguments and passes the join point held in
 * state[0] to SingleCellDirectionQuery.values_aroundBody0.
 */
package tcp.packets;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetCellsCmd$SingleCellDirectionQuery$AjcClosure1 extends AroundClosure {

	public GetCellsCmd$SingleCellDirectionQuery$AjcClosure1(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		return GetCellsCmd.SingleCellDirectionQuery.values_aroundBody0((JoinPoint) state[0]);
	}

}
