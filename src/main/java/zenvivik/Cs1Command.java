/*
 * Defines the text commands the client can send to the CS1, each a newline-terminated string.
 * Query entries end in a question mark and are sent as they are. Setter entries contain a
 * Formatter placeholder that callers must fill with String.format before the text is turned into
 * bytes.
 */
package zenvivik;

public enum Cs1Command {

    GET_THERMISTOR_ONE_TEMP("READ:TEMP 1?\n"),
    GET_THERMISTOR_TWO_TEMP("READ:TEMP 2?\n"),
    GET_DEVICE_ID("*IDN?\n"),
    GET_DUTY_CYCLE ("CHILL:DUTY?\n"),
    GET_SET_POINT ("CHILL:SETP?\n"),
    GET_FEEDBACK_LOOP_STATE ("CHILL:FEEDBACK?\n"),
    GET_PID_KP_VALUE ("CHILL:PID:KP?\n"),
    GET_PID_KI_VALUE ("CHILL:PID:KI?\n"),
    GET_PID_KD_VALUE ("CHILL:PID:KD?\n"),
    GET_PID_KOUT_VALUE ("CHILL:PID:KOUT?\n"),
    GET_PID_EIM_ERROR_VALUE ("CHILL:PID:EIM?\n"),

    GET_STIR_SPEED ("STIR:SPEED?\n"),
    GET_STIR_STEPMODE ("STIR:STEPMODE?\n"),

    /**
     * %1$d accepts only integral arguments such as int or Integer; passing a double makes
     * String.format throw IllegalFormatConversionException.
     */
    SET_DUTY_CYCLE ("CHILL:DUTY %1$d\n"),
    SET_DUTY_CYCLE_STARTUP ("CHILL:DUTY:START %1$d\n"),
    /**
     * %1$.1f keeps one decimal, so 4.26 is sent as "4.3"; the default locale's decimal separator
     * is used unless a Locale is passed.
     */
    SET_CHILL_TEMP ("CHILL:SETP %1$.1f\n"),
    SET_CHILL_TEMP_STARTUP ("CHILL:SETP:START %1$.1f\n"),

    SET_CHILL_FEEDBACK_LOOP_STATE_OPEN ("CHILL:FEEDBACK 0\n"),
    SET_CHILL_FEEDBACK_LOOP_STATE_CLOSED ("CHILL:FEEDBACK 1\n"),
    SET_CHILL_FEEDBACK_LOOP_STARTUP_OPEN ("CHILL:FEEDBACK:START 0\n"),
    SET_CHILL_FEEDBACK_LOOP_STARTUP_CLOSED ("CHILL:FEEDBACK:START 1\n"),

    /**
     * %1$f always prints six decimals, so 0.5 becomes "0.500000".
     */
    SET_CHILL_PID_KP_VALUE ("CHILL:PID:KP %1$f\n"),
    SET_CHILL_PID_KP_VALUE_STARTUP ("CHILL:PID:KP:START %1$f\n"),
    SET_CHILL_PID_KI_VALUE ("CHILL:PID:KI %1$f\n"),
    SET_CHILL_PID_KI_VALUE_STARTUP ("CHILL:PID:KI:START %1$f\n"),
    SET_CHILL_PID_KD_VALUE ("CHILL:PID:KD %1$f\n"),
    SET_CHILL_PID_KD_VALUE_STARTUP ("CHILL:PID:KD:START %1$f\n"),
    SET_CHILL_PID_KOUT_VALUE ("CHILL:PID:KOUT %1$f\n"),
    SET_CHILL_PID_KOUT_VALUE_STARTUP ("CHILL:PID:KOUT:START %1$f\n"),
    SET_CHILL_PID_EIM ("CHILL:PID:EIM %1$f\n"),
    SET_CHILL_PID_EIM_STARTUP ("CHILL:PID:EIM:START %1$f\n"),

    SET_STIR_SPEED ("STIR:SPEED %1$d\n"),
    SET_STIR_SPEED_STARTUP ("STIR:SPEED:START %1$d\n"),
    SET_STIR_STEPMODE ("STIR:STEPMODE %1$d\n"),
    SET_STIR_STEPMODE_START ("STIR:STEPMODE:START %1$d\n"),


    SET_SERIAL("CONF:SERIALNUMBER %1$s\n");

    private String command;

    Cs1Command(String command) {
        this.command = command;
    }

    public String getCommand(){return command;}

}
