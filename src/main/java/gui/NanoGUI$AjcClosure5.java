/*
 * Around closure for resetSorter_BeforeWaitingForMeasurements: run casts state slot 0 to NanoGUI
 * and slot 1 to JoinPoint, calls the matching aroundBody4 method and returns null.
 */
package gui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class NanoGUI$AjcClosure5 extends AroundClosure {
    public NanoGUI$AjcClosure5 (Object[] state) {
        super(state);
    }

    public java.lang.Object run(java.lang.Object[] _AJ_args) {
        Object[] state = this.state;
            NanoGUI.resetSorter_BeforeWaitingForMeasurements_aroundBody4((NanoGUI)state[0],(JoinPoint)state[1]);
        return null;
    }
}
