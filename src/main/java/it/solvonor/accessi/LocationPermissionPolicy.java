/*
 * Picks the next location step: fine permission leads to READY or LOCATION_SETTINGS; otherwise a
 * rationale gives EXPLAIN, and a previous ask gives APP_SETTINGS.
 */
package it.solvonor.accessi;

public final class LocationPermissionPolicy {
    public enum State { READY, REQUEST, EXPLAIN, APP_SETTINGS, LOCATION_SETTINGS }

    private LocationPermissionPolicy() {}

    public static State evaluate(boolean fine, boolean askedBefore,
            boolean showRationale, boolean locationEnabled) {
        if (fine) return locationEnabled ? State.READY : State.LOCATION_SETTINGS;
        if (showRationale) return State.EXPLAIN;
        return askedBefore ? State.APP_SETTINGS : State.REQUEST;
    }
}
