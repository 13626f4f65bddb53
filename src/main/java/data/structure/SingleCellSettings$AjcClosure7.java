/*
 * Runs the setCellsPerAnalysisWell body for around advice, taking the instance, the cell count and
 * the join point from the captured state array.
 */
package data.structure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure7 extends AroundClosure {

	public SingleCellSettings$AjcClosure7(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		// Unlike setCellsPerWell, which takes a short, this count is unboxed to an int to match
		// its body method.
		int cellsPerAnalysisWell = Conversions.intValue(state[1]);
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[2];
		SingleCellSettings.setCellsPerAnalysisWell_aroundBody6(thiz, cellsPerAnalysisWell, ajc$thisJoinPoint);
		return null;
	}

}
