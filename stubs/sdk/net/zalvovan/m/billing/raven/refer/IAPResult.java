/*
 * Working replacement for the billing SDK's result: a response code and a message; RESPONSE_OK is
 * success.
 */
package net.zalvovan.m.billing.raven.refer;

public class IAPResult {
    public enum IAPResponse {
        RESPONSE_OK(0, "OK"),
        INITIALIZE_FAIL(1, "initialize failed"),
        EXCEPTION_OCCURE(2, "an exception occurred"),
        BILL_VERIFY_ERROR(3, "the purchase could not be verified"),
        PURCHASE_NOT_COMPLETED(4, "the store did not complete the purchase");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }
    }

    private final int response;
    private final String message;

    public IAPResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public IAPResult(IAPResponse response) {
        this(response.response, response.message);
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IAPResponse.RESPONSE_OK.response;
    }

    @Override
    public String toString() {
        return "IAPResult{response=" + response + ", message=" + message + "}";
    }
}
