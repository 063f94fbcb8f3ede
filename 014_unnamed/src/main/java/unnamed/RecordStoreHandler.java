package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Handles RMS (Record Management System) storage operations.
 *
 * <p>Subclasses implement {@link #loadRecords()} and {@link #initRecords()}.
 */
public abstract class RecordStoreHandler {

    public String      recordName;
    public RecordStore store;
    /**
     * Only checkEmpty sets this; open leaves it untouched.
     */
    public boolean     empty;
    private boolean    opened;

    public RecordStoreHandler(String recordName) {

        this.recordName = recordName;
    }

    // ── public API ────────────────────────────────────────────────────────────

    /**
     * Opens (or creates) the RMS store.
     * If the store has no records, calls {@link #initRecords()}; otherwise,
     * if {@code load} is {@code true}, calls {@link #loadRecords()}.
     */
    public final void open(boolean load) throws Exception {
        try {
            // Passing true creates a missing store, so a first run reaches initRecords instead of
            // failing.
            this.openStore();
            if (this.store.getNumRecords() <= 0) {
                this.initRecords();
            } else if (load) {
                this.loadRecords();
            }
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception whose message is the store name
            // followed by the cause's text, so the original type is lost.
            throw new Exception(this.recordName + "" + e);
        }
    }

    public final void checkEmpty() throws Exception {
        try {
            // Leaves the store open, first releasing any handle this handler already holds, so
            // close() releases it.
            this.openStore();
            if (this.store.getNumRecords() <= 0) {
                this.empty = true;
            } else {
                this.empty = false;
            }
        } catch (Exception e) {
            throw new Exception(this.recordName + "" + e);
        }
    }

    public final void close() throws Exception {
        // close() does nothing when no store was ever opened.
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
                this.opened = false;
            } catch (Exception e) {
                throw new Exception(this.recordName + "" + e);
            }
        }
    }

    private void openStore() throws Exception {
        if (this.opened) {
            this.store.closeRecordStore();
            this.opened = false;
        }
        this.store = RecordStore.openRecordStore(recordName, true);
        this.opened = true;
    }

    // ── overridable record operations ────────────────────────────────────────

    /**
     * Called by {@link #open(boolean)} when the store has no records.
     */
    public abstract void initRecords() throws Exception;

    /**
     * Called by {@link #open(boolean)} with {@code true} when the store has records.
     */
    public abstract void loadRecords() throws Exception;
}
