/*
 * Around closure for resetSorter: run casts state slot 0 to NanoGUI and slot 1 to JoinPoint, calls
 * resetSorter_aroundBody2 and returns null.
 */
package gui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class NanoGUI$AjcClosure3 extends AroundClosure {
    public NanoGUI$AjcClosure3 (Object[] state) {
        super(state);
    }

    public java.lang.Object run(java.lang.Object[] _AJ_args) {
        Object[] state = this.state;
            NanoGUI.resetSorter_aroundBody2((NanoGUI)state[0],(JoinPoint)state[1]);
        return null;
    }
}
