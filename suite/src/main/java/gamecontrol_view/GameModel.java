package gamecontrol_view;

import game.GameCanvas;

import java.util.Random;

import util.ScreenConfig;

/**
 * The hop game: the cow stands on a platform, the player aims power (2/8) and direction (4/6)
 * and launches (5). In flight 6 boosts and 4 brakes while the counts last; flowers and milk
 * cartons refill them. Each landing on the next platform scores a point, a fall costs one.
 * A round lasts ROUND_SECONDS of play time (GameCanvas.secondsPlayed).
 */
public class GameModel {

    static final int ROUND_SECONDS = 60;
    static final int FP = 256;
    static final int GRAVITY = 90;

    public ScreenConfig config;
    /** Seconds left in the round; 0 ends it. */
    public int countdown;
    public int score;
    /** The best score reached in this round. */
    public int highScore;
    public Stage stage = new Stage();
    /** 1 while "READY" shows at the start of a round, 2 once keys steer the cow. */
    public int mode;
    public boolean inputEnabled;
    /** Held key: 1 more power, 2 less power, 3 steeper, 4 flatter, 0 none. */
    public int pendingAction;
    /** The brake: while set in flight the cow has no forward speed and cannot rise. */
    public boolean engineOn;
    public int boostCount;
    public int brakeCount;
    /** Frame count for the blinking time in the last 10 seconds; -1 hides the play HUD. */
    public int blinkState;
    /** Aim: power 1..10 and angle in degrees above the horizon, 20..80. */
    public int power;
    public int angle;
    /** The puff drawn behind the cow: 2 launch, -2 boost, for actionTimer more frames. */
    public int action;
    public int actionTimer;
    private int modeTimer;
    private int repeatTimer;
    private final Random random = new Random();

    public void reset() {
        this.countdown = ROUND_SECONDS;
        this.score = 0;
        this.highScore = 0;
        this.mode = 1;
        this.modeTimer = 15;
        this.inputEnabled = true;
        this.pendingAction = 0;
        this.engineOn = false;
        this.boostCount = 3;
        this.brakeCount = 3;
        this.blinkState = 0;
        this.power = 5;
        this.angle = 45;
        this.setAction(0);
        Stage s = this.stage;
        s.cameraX = 0;
        s.platformX[0] = 10;
        s.platformY[0] = 150;
        s.platformW[0] = 40;
        // The first hop of a round is always the same: the default aim lands it.
        s.platformX[1] = 100;
        s.platformY[1] = 150;
        s.platformW[1] = 40;
        s.pickupType = -1;
        this.standOnPlatform();
    }

    public void setAction(int newAction) {
        this.action = newAction;
        this.actionTimer = newAction == 0 ? 0 : 6;
        if (newAction == -2) {
            this.stage.speedX += 2 * FP;
            this.stage.speedY -= 2 * FP;
        }
    }

    public void launch() {
        double radians = Math.toRadians(this.angle);
        int speed = 3 * FP + this.power * FP / 2;
        this.stage.speedX = (int) (speed * Math.cos(radians));
        this.stage.speedY = -(int) (speed * Math.sin(radians));
        this.stage.phase = 3;
    }

    public void tick() {
        Stage s = this.stage;
        this.countdown = ROUND_SECONDS - GameCanvas.secondsPlayed;
        if (this.countdown <= 0) {
            this.countdown = 0;
            s.phase = 11;
            this.inputEnabled = false;
            return;
        }
        this.blinkState = this.countdown <= 10 ? this.blinkState + 1 : 0;
        if (this.actionTimer > 0) {
            --this.actionTimer;
        }
        if (this.mode == 1 && --this.modeTimer <= 0) {
            this.mode = 2;
        }
        switch (s.phase) {
            case 0:
                this.aim();
                break;
            case 3:
                this.fly();
                break;
            case 9:
                // The camera moves on until the landed platform is where the first one was.
                s.cameraX = Math.min(s.cameraX + 6, s.platformX[1] - 10);
                if (s.cameraX == s.platformX[1] - 10) {
                    this.nextPlatform();
                    s.phase = 0;
                }
                break;
            case 10:
                if (--s.fallTimer <= 0) {
                    if (this.score > 0) {
                        --this.score;
                    }
                    this.standOnPlatform();
                }
                break;
        }
    }

    private void aim() {
        if (this.pendingAction == 0) {
            this.repeatTimer = 0;
        } else if (this.repeatTimer-- <= 0) {
            this.repeatTimer = 2;
            switch (this.pendingAction) {
                case 1:
                    this.power = Math.min(10, this.power + 1);
                    break;
                case 2:
                    this.power = Math.max(1, this.power - 1);
                    break;
                case 3:
                    this.angle = Math.min(80, this.angle + 5);
                    break;
                case 4:
                    this.angle = Math.max(20, this.angle - 5);
                    break;
            }
        }
    }

    private void fly() {
        Stage s = this.stage;
        if (this.engineOn) {
            s.speedX = 0;
            s.speedY = Math.max(0, s.speedY);
        }
        s.speedY += GRAVITY;
        int oldY = s.cowY;
        s.cowX += s.speedX;
        s.cowY += s.speedY;
        if (s.pickupType >= 0 && Math.abs(s.cowX / FP - s.pickupX) < 10 && Math.abs(s.cowY / FP - 8 - s.pickupY) < 12) {
            if (s.pickupType == 0) {
                this.boostCount = Math.min(9, this.boostCount + 1);
            } else {
                this.brakeCount = Math.min(9, this.brakeCount + 1);
            }
            s.pickupType = -1;
        }
        for (int i = 0; i < 2 && s.speedY > 0; ++i) {
            int top = s.platformY[i] * FP;
            int x = s.cowX / FP;
            if (oldY <= top && s.cowY >= top && x >= s.platformX[i] && x <= s.platformX[i] + s.platformW[i]) {
                s.cowY = top;
                this.engineOn = false;
                if (i == 1) {
                    ++this.score;
                    this.highScore = Math.max(this.highScore, this.score);
                    s.phase = 9;
                } else {
                    this.standOnPlatform();
                }
                return;
            }
        }
        if (s.cowY / FP > ScreenConfig.height + 30) {
            s.phase = 10;
            s.fallTimer = 15;
            this.engineOn = false;
        }
    }

    /** The landed platform becomes the first; a new one and maybe a pickup appear beyond it. */
    private void nextPlatform() {
        Stage s = this.stage;
        s.platformX[0] = s.platformX[1];
        s.platformY[0] = s.platformY[1];
        s.platformW[0] = s.platformW[1];
        s.platformX[1] = s.platformX[0] + s.platformW[0] + 25 + this.random.nextInt(36);
        s.platformY[1] = 90 + this.random.nextInt(80);
        s.platformW[1] = 30 + this.random.nextInt(21);
        s.pickupType = this.random.nextInt(4) - 2;
        if (s.pickupType < 0) {
            s.pickupType = -1;
        }
        s.pickupX = (s.platformX[0] + s.platformW[0] + s.platformX[1]) / 2;
        s.pickupY = Math.min(s.platformY[0], s.platformY[1]) - 40 - this.random.nextInt(30);
        this.standOnPlatform();
    }

    private void standOnPlatform() {
        Stage s = this.stage;
        s.cowX = (s.platformX[0] + s.platformW[0] / 2) * FP;
        s.cowY = s.platformY[0] * FP;
        s.speedX = 0;
        s.speedY = 0;
        s.phase = 0;
    }
}
