/*
 * Lets AspectJ advice proceed into the getPlateAnalysisOn body: run takes the dialog from state[0]
 * and the join point from state[1], calls the body, and boxes its boolean result with
 * Conversions.booleanObject.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSelectionGridDialog$AjcClosure19 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure19(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        return Conversions.booleanObject(SingleCellSelectionGridDialog.getPlateAnalysisOn_aroundBody18((SingleCellSelectionGridDialog) state[0], 
                (JoinPoint) state[1]));
    }
}
