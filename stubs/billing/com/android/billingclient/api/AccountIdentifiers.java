// Stand-in for Google Play Billing: com.android.billingclient.api.AccountIdentifiers.
package com.android.billingclient.api;

/** The obfuscated ids that the app gave BillingFlowParams, as a purchase carries them back. */
public final class AccountIdentifiers {
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
