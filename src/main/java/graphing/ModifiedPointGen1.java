/*
 * Event point whose text forms render the value at parameter index 11 as a trigger letter when it
 * matches one of two flag constants. Construction is handed entirely to ModifiedWolfPoint.
 * toString(int[]) prints only the selected parameter indices, in the order given, while toString()
 * prints every value. Both separate values with ", " and add no separator after the last one.
 */
package graphing;

import utilities.Constants;

public class ModifiedPointGen1 extends ModifiedWolfPoint {

        public ModifiedPointGen1(ModifiedPoint point) {
            super(point);
        }

        public ModifiedPointGen1(int[] ps) {
            super(ps);
        }

        public ModifiedPointGen1(int size) {
            super(size);
        } 

        /**
         * Values 1 and 6 at index 11 are written as "A" and "C".
         */
        @Override
        public String toString(int[] SINGLE_CELL_PARAMS) {
            StringBuilder builder = new StringBuilder();
            // Each entry of SINGLE_CELL_PARAMS is an index into ps. For example, indices {0, 5,
            // 11} with ps[0] = 7, ps[5] = 9 and the A flag at ps[11] produce "7, 9, A".
            for (int i = 0; i < SINGLE_CELL_PARAMS.length; i++) {
                if ((SINGLE_CELL_PARAMS.length - 1) == i) {
                    if (SINGLE_CELL_PARAMS[i] == 11) {
                        if (ps[SINGLE_CELL_PARAMS[i]] == Constants.DETERMINATION_A_TRIGGER_FLAG) {
                            builder.append("A");
                        } else if (ps[SINGLE_CELL_PARAMS[i]] == Constants.DETERMINATION_C_TRIGGER_FLAG) {
                            builder.append("C");
                        }
                    } else {
                        builder.append(ps[SINGLE_CELL_PARAMS[i]]);
                    }
                } else {
                    // At index 11 only the letter is appended, with no following separator, and a
                    // value matching neither flag adds nothing.
                    if (SINGLE_CELL_PARAMS[i] == 11) {
                        if (ps[SINGLE_CELL_PARAMS[i]] == Constants.DETERMINATION_A_TRIGGER_FLAG) {
                            builder.append("A");
                        } else if (ps[SINGLE_CELL_PARAMS[i]] == Constants.DETERMINATION_C_TRIGGER_FLAG) {
                            builder.append("C");
                        }
                    } else {
                        builder.append(ps[SINGLE_CELL_PARAMS[i]] + ", ");
                    }
                }
            }
            return builder.toString();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < ps.length; i++) {
                // The final element is always written as a plain number, so the letter
                // substitution here applies only when index 11 is not the last slot.
                if ((ps.length - 1) == i) {
                    builder.append(ps[i]);
                } else {
                    if (i == 11) {
                        if (ps[i] == Constants.DETERMINATION_A_TRIGGER_FLAG) {
                            builder.append("A, ");
                        } else if (ps[i] == Constants.DETERMINATION_C_TRIGGER_FLAG) {
                            builder.append("C, ");
                        } else {
                            builder.append(ps[i] + ", ");
                        }
                    } else {
                        builder.append(ps[i] + ", ");
                    }
                }
            }
            return builder.toString();
        }
    }
