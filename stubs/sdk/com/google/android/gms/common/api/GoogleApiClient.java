/* Stand-in for Google Play services' GoogleApiClient (a sign-in service, not served): connecting signs in
 * the device's first Google account, none -> not connected. */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleApiClient {
    private final Context context;
    private Account account;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api, Object options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }

    /**
     * Connects at once and tells no one, while the real client connects asynchronously and reports
     * to its connection callbacks.
     */
    public void connect() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        account = accounts.length > 0 ? accounts[0] : null;
    }

    public void disconnect() {
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    // The signed-in account, null when not connected
    public Account getAccount() {
        return account;
    }
}
