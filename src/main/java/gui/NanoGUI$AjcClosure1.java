/*
 * Around closure for resetSorter_UIThread: run casts state slot 0 to NanoGUI and slot 1 to
 * JoinPoint, calls resetSorter_UIThread_aroundBody0 and returns null.
 */
package gui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class NanoGUI$AjcClosure1 extends AroundClosure {
    public NanoGUI$AjcClosure1 (Object[] state) {
        super(state);
    }

    public java.lang.Object run(java.lang.Object[] _AJ_args) {
        Object[] state = this.state;
            NanoGUI.resetSorter_UIThread_aroundBody0((NanoGUI)state[0],(JoinPoint)state[1]);
        return null;
    }
}
