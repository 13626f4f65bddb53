/*
 * Around-advice closure whose run ignores its arguments and calls
 * SingleCellDirectionQuery.valueOf_aroundBody2 with the String from state[0] and the join point
 * from state[1].
 */
package tcp.packets;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetCellsCmd$SingleCellDirectionQuery$AjcClosure3 extends AroundClosure {

	public GetCellsCmd$SingleCellDirectionQuery$AjcClosure3(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		return GetCellsCmd.SingleCellDirectionQuery.valueOf_aroundBody2((String) (state[0]), (JoinPoint) (state[1]));
	}

}
