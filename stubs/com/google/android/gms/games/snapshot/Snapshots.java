// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves kept in memory by name. A save committed from a snapshot opened at an older version than
 * the stored one is a conflict: the next open answers STATUS_SNAPSHOT_CONFLICT with it, until
 * resolveConflict picks the snapshot to keep.
 */
public class Snapshots {
    public static final int STATUS_OK = 0;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
    }

    private final Map<String, byte[]> saved = new HashMap<String, byte[]>();
    private final Map<String, Integer> versions = new HashMap<String, Integer>();
    private final Map<String, Snapshot> conflicts = new HashMap<String, Snapshot>();

    private static PendingResult<OpenSnapshotResult> opened(final int status, final Snapshot snapshot,
            final String conflictId) {
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
            public Status getStatus() {
                return new Status(status);
            }

            public Snapshot getSnapshot() {
                return snapshot;
            }

            public String getConflictId() {
                return conflictId;
            }
        });
    }

    /**
     * The client argument is ignored here, while Play services throw IllegalStateException when a
     * snapshot call gets a client that is not connected.
     */
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        if (conflicts.containsKey(name)) {
            // The conflict id handed back is the save's own name, whereas Play services give a
            // separate conflict id.
            return opened(STATUS_SNAPSHOT_CONFLICT, conflicts.get(name), name);
        }
        if (!saved.containsKey(name)) {
            if (!createIfNotFound) {
                return opened(STATUS_SNAPSHOT_NOT_FOUND, null, null);
            }
            saved.put(name, new byte[0]);
            versions.put(name, 0);
        }
        return opened(STATUS_OK, new Snapshot(name, versions.get(name), saved.get(name)), null);
    }

    /**
     * The metadata change is ignored and its description is never stored, whereas Play services
     * apply it to the save.
     */
    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        try {
            byte[] data = snapshot.getSnapshotContents().readFully();
            if (snapshot.version != versions.get(snapshot.name)) {
                conflicts.put(snapshot.name, new Snapshot(snapshot.name, versions.get(snapshot.name), data));
            } else {
                saved.put(snapshot.name, data);
                versions.put(snapshot.name, snapshot.version + 1);
            }
        } catch (java.io.IOException e) {
            return committed(STATUS_SNAPSHOT_NOT_FOUND);
        }
        return committed(STATUS_OK);
    }

    private static PendingResult<CommitSnapshotResult> committed(final int status) {
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult() {
            public Status getStatus() {
                return new Status(status);
            }
        });
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot) {
        conflicts.remove(conflictId);
        try {
            saved.put(conflictId, snapshot.getSnapshotContents().readFully());
        } catch (java.io.IOException e) {
            return opened(STATUS_SNAPSHOT_NOT_FOUND, null, null);
        }
        int version = versions.get(conflictId) + 1;
        versions.put(conflictId, version);
        return opened(STATUS_OK, new Snapshot(conflictId, version, saved.get(conflictId)), null);
    }
}
