/*
 * Carries the outcome of an auto-compensation run as a status plus either a matrix-and-offset
 * result or an error message. Only the two static factories build it, since the constructor is
 * private.
 */
package compensation.alg;

public class AutoCompensationResult {
    public enum AutoCompensationResultStatus {
        SUCCESS,
        FAILURE
    }
    private AutoCompensationResultStatus status;
    private ReturnCompMatrixAndOffset returnResult;
    private String errorMessage;

    private AutoCompensationResult(AutoCompensationResultStatus status, ReturnCompMatrixAndOffset returnMatices, String errorMessage){
        this.status = status;
        this.returnResult = returnMatices;
        this.errorMessage = errorMessage;
    }

    /**
     * Success sets the error message to an empty string rather than null, so callers can read it
     * without a null check.
     */
    public static AutoCompensationResult Success(ReturnCompMatrixAndOffset returnCompMatrixAndOffset){
        return new AutoCompensationResult(AutoCompensationResultStatus.SUCCESS, returnCompMatrixAndOffset, "");
    }
    /**
     * Failure leaves the result null; check getStatus before reading
     * getCompensationAndSpillOverMatrixAndOffsets.
     */
    public static AutoCompensationResult Fail(String errorMessage){
        return new AutoCompensationResult(AutoCompensationResultStatus.FAILURE, null, errorMessage);
    }

    public AutoCompensationResultStatus getStatus() {
        return status;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public ReturnCompMatrixAndOffset getCompensationAndSpillOverMatrixAndOffsets(){
        return returnResult;
    }
}
