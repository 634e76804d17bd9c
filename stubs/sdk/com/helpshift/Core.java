/* Stand-in for the Helpshift SDK's Core (a support service, not served): init takes the provider, install
   checks and keeps the app's credentials. */
package com.helpshift;

import android.app.Application;

import com.helpshift.exceptions.InstallException;

import java.util.Map;

public class Core {
    private static All provider = null;
    private static String installedAppId = null;

    public static void init(All all) {
        provider = all;
    }

    public static void install(Application application, String apiKey, String domain, String appId,
                               Map<String, Object> config) throws InstallException {
        installedAppId = null;
        if (provider == null)
            throw new IllegalStateException("Core.init must run before Core.install");
        if (apiKey == null || apiKey.trim().isEmpty() || appId == null || appId.trim().isEmpty())
            throw new InstallException("apiKey and appId must not be blank");
        if (domain == null || !domain.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*"))
            throw new InstallException("domain is not a host name: " + domain);
        installedAppId = appId;
    }

    /** For a run: the app id of the last good install, null when none. */
    public static String installedAppId() {
        return installedAppId;
    }
}
