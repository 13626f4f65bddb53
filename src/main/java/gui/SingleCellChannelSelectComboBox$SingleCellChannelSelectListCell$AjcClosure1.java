/*
 * Around-closure that holds the arguments of a list cell update in its state array.
 */
package gui;

import model.data.ParameterType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellChannelSelectComboBox$SingleCellChannelSelectListCell$AjcClosure1 extends AroundClosure {

    public SingleCellChannelSelectComboBox$SingleCellChannelSelectListCell$AjcClosure1(Object[] b) {
        super(b);
    }

    @Override
    public Object run(Object[] args) {
        // Unpacks the cell, the parameter type, the boolean and the join point from state
        // positions 0 to 3 and passes them to updateItem_aroundBody0. It returns null because that
        // call yields no value.
        Object[] state = (Object[])this.state;
        SingleCellChannelSelectComboBox.SingleCellChannelSelectListCell.updateItem_aroundBody0((SingleCellChannelSelectComboBox.SingleCellChannelSelectListCell) state[0], (ParameterType) state[1], Conversions.booleanValue(state[2]), (JoinPoint) state[3]);
        return null;
    }
}
