/*
 * Lets AspectJ advice proceed into the showDialog body: run ignores its argument, takes the dialog
 * from state[0] and the join point from state[1], calls the body, and returns null.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSelectionGridDialog$AjcClosure39 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure39(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        SingleCellSelectionGridDialog.showDialog_aroundBody38((SingleCellSelectionGridDialog) state[0], (JoinPoint) state[1]);
        
        return null; 
    }
}
