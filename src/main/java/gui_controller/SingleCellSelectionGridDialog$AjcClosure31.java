/*
 * Lets AspectJ advice proceed into the getSidewallDispensing body: run takes the dialog from
 * state[0] and the join point from state[1], calls the body, and boxes its boolean result with
 * Conversions.booleanObject.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSelectionGridDialog$AjcClosure31 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure31(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return Conversions.booleanObject(SingleCellSelectionGridDialog.getSidewallDispensing_aroundBody30((SingleCellSelectionGridDialog) state[0],
                (JoinPoint) state[1]));
    }
}
