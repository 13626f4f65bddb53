/*
 * Immutable holder that pairs an x-axis parameter type and a y-axis parameter type with one double
 * value; all three are set once in the constructor and are only read back.
 */
package compensation.data;

import model.data.ParameterType;

public class MatrixData {

    private final ParameterType xAxisParameterType;
    private final ParameterType yAxisParameterType;
    private final double value;

    public MatrixData(ParameterType xAxis, ParameterType yAxis, double value) {
        this.xAxisParameterType = xAxis;
        this.yAxisParameterType = yAxis;
        this.value = value;
    }

    public ParameterType getxAxisParameterType() {
        return xAxisParameterType;
    }

    public ParameterType getyAxisParameterType() {
        return yAxisParameterType;
    }

    public double getValue() {
        return this.value;
    }

}
