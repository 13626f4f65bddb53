/*
 * AspectJ around closure whose run calls setSingleCellView_aroundBody44 with the controller, the
 * ISingleCellView held in slot 1 and the join point in slot 2, returning null.
 */
package n1;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

import view.ISingleCellView;

public class SingleCellN1TCPController$AjcClosure45 extends AroundClosure {

	public SingleCellN1TCPController$AjcClosure45(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		SingleCellN1TCPController.setSingleCellView_aroundBody44((SingleCellN1TCPController) state[0],
				(ISingleCellView) state[1], (JoinPoint) state[2]);
		return null;
	}
}
