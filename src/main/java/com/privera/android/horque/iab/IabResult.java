/*
 * Carries a response code and a message. The constructor appends the code's description, so (7,
 * "Problem") reads "Problem (response: 7:Item Already Owned)", while a blank message leaves only
 * the description.
 */
package com.privera.android.horque.iab;

/**
 * Outcome of a billing operation: a response code (0 is success) and a readable message.
 */
public class IabResult {
    public int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = (message == null || message.trim().isEmpty()) ? IabHelper.getResponseDesc(response)
                : message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() { return response; }
    public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + message; }
}
