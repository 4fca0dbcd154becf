// Stand-in for Google Play billing's IabResult: a response code (0 = ok) and its message.
package com.bradanix.billing;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isFailure() {
        return response != 0;
    }

    @Override
    public String toString() {
        // Shows the bare code, while the sample's IabResult shows the code's description there.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
