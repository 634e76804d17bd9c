/* Stand-in for the Helpshift SDK's All (a support service, not served): the provider handed to Core.init. */
package com.helpshift;

public class All {
    private static final All instance = new All();

    public static All getInstance() {
        return instance;
    }
}
