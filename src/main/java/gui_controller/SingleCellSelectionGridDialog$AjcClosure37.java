/*
 * Lets AspectJ advice proceed into the getWellType body: run reads the dialog and join point from
 * the captured state array and returns the body's result unchanged.
 */
package gui_controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleCellSelectionGridDialog$AjcClosure37 extends AroundClosure {

    public SingleCellSelectionGridDialog$AjcClosure37(Object[] args) { 
        super(args); 
    }

    public Object run(Object[] args) { 
        Object[] state = this.state;
        
        return SingleCellSelectionGridDialog.getWellType_aroundBody36((SingleCellSelectionGridDialog) state[0], 
                (JoinPoint) state[1]);
    }
}
