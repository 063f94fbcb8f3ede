package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import util.ScreenConfig;

/**
 * The hop game's MIDlet: builds the config and the canvas, keeps the top 5 scores in a record
 * store and talks to the score server named by the JAD property Score-Server.
 */
public class GameMIDlet extends MIDlet {

    public Display display;
    /** Top 5 scores, highest first. */
    public int[] scores = new int[5];
    GameCanvas canvas;

    protected void startApp() {
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.loadScores();
            this.canvas = new GameCanvas(this, new ScreenConfig());
            this.canvas.setFullScreenMode(true);
            ScreenConfig.width = this.canvas.getWidth();
            ScreenConfig.height = this.canvas.getHeight();
            this.display.setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Main menu "Exit" and pause menu "Quit": the MIDlet ends. */
    void showMainMenu() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /** Puts score into the top 5 when it beats the last row, and saves the table. */
    void addScore(int score) {
        int row = 5;
        while (row > 0 && score > this.scores[row - 1]) {
            --row;
        }
        if (row == 5) {
            return;
        }
        System.arraycopy(this.scores, row, this.scores, row + 1, 4 - row);
        this.scores[row] = score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 5; ++i) {
                out.writeInt(this.scores[i]);
            }
            RecordStore store = RecordStore.openRecordStore("scores", true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes.toByteArray(), 0, 20);
                } else {
                    store.setRecord(1, bytes.toByteArray(), 0, 20);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // The table stays in memory for this run.
        }
    }

    private void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // No saved table: all rows stay 0.
        }
    }

    /**
     * One request to the score server: a GET of the score list when body is null, else a POST of
     * body. Returns the reply, or null when the server cannot be reached.
     */
    String callServer(String body) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(this.getAppProperty("Score-Server"));
            if (body != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "text/plain");
                OutputStream out = connection.openOutputStream();
                try {
                    out.write(body.getBytes());
                } finally {
                    out.close();
                }
            }
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                reply.write(b);
            }
            in.close();
            return new String(reply.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
