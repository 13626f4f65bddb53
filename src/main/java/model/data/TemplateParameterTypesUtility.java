/*
 * Maps a space-separated template string to the laser combination's parameter types for the X and
 * Y axes. getAxisParameterType splits the string and passes tokens 1 and 2 to getParameter, which
 * parses each as an integer. getParameterType then finds the type with that padded index. An
 * unparsable or unmatched token empties only its own axis.
 */
package model.data;

import java.util.Arrays;
import java.util.Optional;

public class TemplateParameterTypesUtility {

    public static class ParameterTypeAxes {
        private Optional<ParameterType> xParameterType;
        private Optional<ParameterType> yParameterType;

        private ParameterTypeAxes(Optional<ParameterType> xParameterType, Optional<ParameterType> yParameterType) {
            this.xParameterType = xParameterType;
            this.yParameterType = yParameterType;
        }

        public Optional<ParameterType> getXParameterType() {
            return xParameterType;
        }

        public Optional<ParameterType> getYParameterType() {
            return yParameterType;
        }
    }

    /**
     * For example, "t 3 5" takes X from padded index 3 and Y from padded index 5. The string needs
     * at least three tokens, since a shorter split makes the array access throw
     * ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public static ParameterTypeAxes getAxisParameterType(AbstractLaserComboTypeParameters lasers, String templateData) {
        String[] templateDataSplit = templateData.split(" ");
        try {
            Optional<ParameterType> foundXParameterType = getParameter(lasers, templateDataSplit[1]);
            Optional<ParameterType> foundYParameterType = getParameter(lasers, templateDataSplit[2]);
            return new ParameterTypeAxes(foundXParameterType, foundYParameterType);
// If there's an error in the template labeling, just return empty optionals
        } catch (NumberFormatException e) {
            return new ParameterTypeAxes(Optional.empty(),Optional.empty());
        }
    }

    private static Optional<ParameterType> getParameter(AbstractLaserComboTypeParameters lasers, String axisIndexString) {
        try {
            int parameter = Integer.parseInt(axisIndexString);
            return getParameterType(lasers, parameter);
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    public static Optional<ParameterType> getParameterType(AbstractLaserComboTypeParameters lasers, int paddedIndex) {

        // If several types share the padded index, findAny may return any one of them; if none
        // matches, the result is empty.
        return Arrays.stream(lasers.getParameterTypes()).filter(pt -> pt.getPaddedIndex() == paddedIndex).findAny();
    }
}
