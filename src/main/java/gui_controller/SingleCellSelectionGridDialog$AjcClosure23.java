/*
 * Lets AspectJ advice proceed into the getPrefillVolume body: run takes the dialog from state[0]
 * and the join point from state[1], calls the body, and boxes its double result with
 * Conversions.doubleObject.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSelectionGridDialog$AjcClosure23 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure23(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        return Conversions.doubleObject(SingleCellSelectionGridDialog.getPrefillVolume_aroundBody22((SingleCellSelectionGridDialog) state[0], 
                (JoinPoint) state[1]));
    }
}
