/*
 * Around closure for the onSlugPlated callback: run takes the listener, slug and join point from
 * state slots 0, 1 and 2 and calls NanoGUI$1.onSlugPlated_body, returning null.
 */
package gui;

import com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class NanoGUI$1$AjcClosure3 extends AroundClosure {
    public NanoGUI$1$AjcClosure3 (Object[] state) {
        super(state);
    }

    public java.lang.Object run(java.lang.Object[] _AJ_args) {
        Object[] state = this.state;
            NanoGUI$1.onSlugPlated_body((NanoGUI$1)state[0],(Slug)state[1],(JoinPoint)state[2]);
        return null;
    }
}
