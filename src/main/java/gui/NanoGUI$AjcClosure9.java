/*
 * Around closure for resetSorter_UpdateUI: run casts state slot 0 to NanoGUI and slot 1 to
 * JoinPoint, calls resetSorter_UpdateUI_aroundBody8 and returns null.
 */
package gui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class NanoGUI$AjcClosure9 extends AroundClosure {
    public NanoGUI$AjcClosure9 (Object[] state) {
        super(state);
    }

    public java.lang.Object run(java.lang.Object[] _AJ_args) {
        Object[] state = this.state;
            NanoGUI.resetSorter_UpdateUI_aroundBody8((NanoGUI)state[0],(JoinPoint)state[1]);
        return null;
    }
}
