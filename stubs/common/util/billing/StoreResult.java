// Stand-in for the Google Play billing helper's result type (IabResult shape): a response code and a message.
package common.util.billing;

public class StoreResult {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private final int response;
    private final String message;

    public StoreResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "StoreResult: " + message + " (" + response + ")";
    }
}
