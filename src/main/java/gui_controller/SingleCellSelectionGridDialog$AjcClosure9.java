/*
 * Lets AspectJ advice proceed into the getColumnCount body: run takes the dialog from state[0] and
 * the join point from state[1], calls the body, and boxes its int result with
 * Conversions.intObject.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSelectionGridDialog$AjcClosure9 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure9(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        return Conversions.intObject(SingleCellSelectionGridDialog.getColumnCount_aroundBody8((SingleCellSelectionGridDialog) state[0], 
                (JoinPoint) state[1]));
    }
}
