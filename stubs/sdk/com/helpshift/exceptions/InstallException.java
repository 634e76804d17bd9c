/* Stand-in for the Helpshift SDK's InstallException (a support service, not served): unusable credentials. */
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
