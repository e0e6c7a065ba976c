// Stand-in for the push service's device installation (push service, not rebuilt): it saves nothing.
package com.parse;

public final class ParseInstallation {
    private static final ParseInstallation sCurrent = new ParseInstallation();

    private ParseInstallation() {
    }

    public static ParseInstallation getCurrentInstallation() {
        return sCurrent;
    }

    public void saveEventually() {
    }
}
