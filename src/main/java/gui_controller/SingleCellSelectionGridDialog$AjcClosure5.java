/*
 * Lets AspectJ advice proceed into the getAnalysisCellsPerWell body: run takes the dialog from
 * state[0] and the join point from state[1], calls the body, and boxes its int result with
 * Conversions.intObject.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSelectionGridDialog$AjcClosure5 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure5(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        return Conversions.intObject(SingleCellSelectionGridDialog.getAnalysisCellsPerWell_aroundBody4((SingleCellSelectionGridDialog) state[0], 
                (JoinPoint) state[1]));
    }
}
