/*
 * AspectJ around closure whose run passes stored state[0] as the SingleCellMode instance and
 * state[1] as the JoinPoint to SingleCellMode.toString_aroundBody4.
 */
package enums;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellMode$AjcClosure5 extends AroundClosure {
	public SingleCellMode$AjcClosure5(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		Object ret = SingleCellMode.toString_aroundBody4((SingleCellMode)state[0],
				(JoinPoint)state[1]);
		return ret;
	}
}
