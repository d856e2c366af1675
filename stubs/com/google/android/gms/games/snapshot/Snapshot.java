// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.games.snapshot;

/** An opened save: its name, the version it was opened at, and its contents. */
public class Snapshot {
    final String name;
    final int version;
    private final SnapshotContents contents;

    Snapshot(String name, int version, byte[] data) {
        this.name = name;
        this.version = version;
        this.contents = new SnapshotContents(data);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
