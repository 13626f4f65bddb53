/*
 * Around closure for the onFinished callback: run takes the listener, run data and join point from
 * state slots 0, 1 and 2 and calls NanoGUI$1.onFinished_body, returning null.
 */
package gui;

import com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class NanoGUI$1$AjcClosure5 extends AroundClosure {
    public NanoGUI$1$AjcClosure5 (Object[] state) {
        super(state);
    }

    public java.lang.Object run(java.lang.Object[] _AJ_args) {
        Object[] state = this.state;
            NanoGUI$1.onFinished_body((NanoGUI$1)state[0],(RunData)state[1],(JoinPoint)state[2]);
        return null;
    }
}
