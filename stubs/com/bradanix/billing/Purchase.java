// Stand-in for Google Play billing's Purchase: a bought product and its purchase JSON.
package com.bradanix.billing;

public class Purchase {
    final String sku;
    private final String originalJson;
    private final String developerPayload;
    private final String token;

    Purchase(String sku, String originalJson, String developerPayload, String token) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    // the stand-in store signs nothing
    public String getSignature() {
        return "";
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
