package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Keeps a round's score: always in the local top 5, and when the player said yes, also on the
 * score server. The form shows the server's answer; OK goes back to the main menu.
 */
final class StageScreen extends Form implements Runnable, CommandListener {

    private final GameMIDlet midlet;
    private boolean submitOnline;
    private int score;
    /** Set once the server has answered (or could not be reached). */
    boolean done;

    StageScreen(GameMIDlet midlet) {
        super("Global Scorecard");
        this.midlet = midlet;
        this.addCommand(new Command("OK", Command.OK, 1));
        this.setCommandListener(this);
    }

    void setup(boolean submitOnline, int score) {
        this.submitOnline = submitOnline;
        this.score = score;
    }

    void start() {
        this.midlet.addScore(this.score);
        if (this.submitOnline) {
            new Thread(this).start();
        }
    }

    public void run() {
        this.append(this.midlet.callServer("score=" + this.score) == null
                ? "Could not reach the Global Scorecard. Your score is kept on this phone."
                : "Your score " + this.score + " is on the Global Scorecard.");
        this.done = true;
    }

    public void commandAction(Command command, Displayable displayable) {
        // The menu first: the submitting screen left behind would show this form again.
        this.midlet.canvas.stageScreen.show(0);
        this.midlet.display.setCurrent(this.midlet.canvas);
    }
}
