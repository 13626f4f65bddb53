/*
 * Lets AspectJ advice proceed into the getSingleCellSpeedSetting body: run reads the dialog from
 * state[0] and the join point from state[1] and returns the body's result unchanged.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSelectionGridDialog$AjcClosure33 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure33(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        return SingleCellSelectionGridDialog.getSingleCellSpeedSetting_aroundBody32((SingleCellSelectionGridDialog) state[0], 
                (JoinPoint) state[1]);
    }
}
