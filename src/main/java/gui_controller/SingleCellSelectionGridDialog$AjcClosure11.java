/*
 * Lets AspectJ advice proceed into the getZPlateHeightOffsestSelected body: run takes the dialog
 * and join point from the captured state array, calls the body, and boxes its double result with
 * Conversions.doubleObject.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSelectionGridDialog$AjcClosure11 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure11(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        return Conversions.doubleObject(SingleCellSelectionGridDialog.getZPlateHeightOffsestSelected_aroundBody10((SingleCellSelectionGridDialog) state[0], 
                (JoinPoint) state[1]));
    }
}
