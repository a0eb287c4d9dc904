// Stand-in for the in-app billing helper (billing service, not served here; answers unpaid): the outcome of a billing operation.
package com.ellerix.iabmanagerandroid;

/**
 * A billing response code; 0 is success.
 */
public class IabResult {
    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
