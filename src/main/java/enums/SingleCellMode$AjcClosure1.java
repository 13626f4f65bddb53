/*
 * AspectJ around closure whose run ignores its argument array and calls
 * SingleCellMode.values_aroundBody0 with the JoinPoint held in state[0].
 */
package enums;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellMode$AjcClosure1 extends AroundClosure {
	public SingleCellMode$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		Object ret = SingleCellMode.values_aroundBody0((JoinPoint)state[0]);
		return ret;
	}
}
