package com.brabetix.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Trial limited by the number of launches (MasUrl.MAS_EXPIRATION_LAUNCHES). The launch count is
 * kept in a record store of its own.
 */
public class TrialOnLaunches {

	private static final String STORE_NAME = "MasTrial";

	private static boolean isCheckedExpiration = false;

	/**
	 * Returns true when the trial has expired: the expiry message is then shown with an Exit
	 * command that ends the MIDlet. Otherwise this launch is counted and false is returned.
	 */
	public static boolean expirationOnLaunches(final MIDlet midlet) {
		if (isCheckedExpiration) return false;
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				int launches = 0;
				if (store.getNumRecords() > 0) {
					launches = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
				}
				if (launches < MasUrl.MAS_EXPIRATION_LAUNCHES) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					new DataOutputStream(bytes).writeInt(launches + 1);
					byte[] data = bytes.toByteArray();
					if (store.getNumRecords() > 0) {
						store.setRecord(1, data, 0, data.length);
					} else {
						store.addRecord(data, 0, data.length);
					}
					return false;
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// The launch count cannot be read or kept: the trial counts as expired.
		}
		showExpired(midlet);
		return true;
	}

	public static void setIsCheckedExpiration() {
		isCheckedExpiration = true;
	}

	private static void showExpired(final MIDlet midlet) {
		Form form = new Form("");
		form.append(MasUrl.DISPLAY_MESSAGE);
		String label = MasUrl.CLIENT_TIMED_DECLINE_BUTTON_LABEL;
		form.addCommand(new Command(label != null ? label : "Exit", Command.EXIT, 1));
		form.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				midlet.notifyDestroyed();
			}
		});
		Display.getDisplay(midlet).setCurrent(form);
	}
}
