/*
 * AspectJ around closure whose run reads its stored state, not its arguments, passing state[0] as
 * the String and state[1] as the JoinPoint to SingleCellMode.valueOf_aroundBody2.
 */
package enums;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellMode$AjcClosure3 extends AroundClosure {
	public SingleCellMode$AjcClosure3(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		Object ret = SingleCellMode.valueOf_aroundBody2((String)state[0],
				(JoinPoint)state[1]);
		return ret;
	}
}
