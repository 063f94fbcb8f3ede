/*
 * Wraps a named MIDP record store. open loads existing records through the subclass's load, or
 * calls createDefaults when the store has none, while checkEmpty only records whether records
 * exist. Both first close any store already held, and failures are rethrown as Exception with the
 * store name in front.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public abstract class RecordStoreBase {
	public RecordStore store;

	public String storeName;
	public boolean empty;

	public RecordStoreBase(String string) {
		storeName = string;
	}

	public final void open(boolean readExisting) throws Exception {
		try {
			close();
			store = RecordStore.openRecordStore(storeName, true);

			if (store.getNumRecords() > 0) {
				// With records present and readExisting false, the store stays open and nothing is
				// loaded.
				if (!readExisting) {
					return;
				}

				load();
				return;
			}
			createDefaults();
			return;
		} catch (Exception e) {
			throw new Exception(new StringBuffer().append(storeName).append("")
					.append(e).toString());
		}
	}

	public final void checkEmpty() throws Exception {
		try {
			close();
			store = RecordStore.openRecordStore(storeName, true);

			if (store.getNumRecords() > 0) {
				empty = false;
			} else {
				empty = true;
			}

			return;
		} catch (Exception e) {
			throw new Exception(new StringBuffer().append(storeName).append("")
					.append(e).toString());
		}
	}

	public final void close() throws Exception {
		if (store != null) {
			try {
				store.closeRecordStore();
				// The reference is cleared only after a successful close; if closing fails, it
				// stays set.
				store = null;
			} catch (Exception e) {
				throw new Exception(new StringBuffer().append(storeName).append(
						"").append(e).toString());
			}
		}
	}

	public abstract void load() throws Exception;

	public abstract void createDefaults() throws Exception;
}
