/*
 * Base type for one recorded event: ps holds its raw integer values by parameter slot, alongside a
 * display colour, a size flag and a firmware timestamp. Identity rests on ID alone, so equals and
 * hashCode treat two objects with the same ID as one event even if their values differ.
 */
package graphing;

import java.awt.Color;

import model.data.ParameterType;

public abstract class ModifiedPoint {

        public int[] ps;

        public Color color = Color.BLACK;

        public int ID = 0;

        /**
         * A counter shared by all instances. The ModifiedWolfPoint constructors that create new
         * points take it as the next ID and then increment it.
         */
        public static int uniqueID = 0;

        public long timeStamp = 0;

        private boolean isLarge = false;

        @Override
        public int hashCode() {
            return ID;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ModifiedPoint) {
                if (((ModifiedPoint) obj).ID == ID) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        public abstract String toString(int[] SINGLE_CELL_PARAMS);

        @Override
        public abstract String toString();

        public void setColor(Color col) {
            color = col;
        }

        public Color getColor() {
            return color;
        }

        public void setLarge(boolean flag) {
            isLarge = flag;
        }

        public boolean getLarge() {
            return isLarge;
        }

        public void setFirmwareTimeStamp(long firmwareTimestamp) {
            timeStamp = firmwareTimestamp;
        }

        /**
         * Returns the raw value.
         * 
         * @param parameterType the parameter to read
         * @return the raw value at the given parameterType.getPaddedIndex() location
         */
        public int getValue(ParameterType parameterType) {
            return ps[parameterType.getPaddedIndex()]; 
        }
}
