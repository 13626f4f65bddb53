/*
 * Lets AspectJ advice proceed into the getSelectablePlateName body: run reads the dialog from
 * state[0] and the join point from state[1] and returns the body's result unchanged.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSelectionGridDialog$AjcClosure27 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure27(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        return SingleCellSelectionGridDialog.getSelectablePlateName_aroundBody26((SingleCellSelectionGridDialog) state[0], 
                (JoinPoint) state[1]);
    }
}
