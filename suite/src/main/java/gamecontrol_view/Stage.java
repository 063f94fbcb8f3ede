package gamecontrol_view;

/**
 * The play field of a round: the platform the cow stands on (0) and the next one (1), a pickup
 * between them, the cow and the camera. Positions are world pixels; the cow's are in 1/256 px.
 */
public class Stage {

    /** 0 aiming, 3 flight, 9 landed (camera moves on), 10 fallen off, 11 time up. */
    public int phase;
    int[] platformX = new int[2];
    int[] platformY = new int[2];
    int[] platformW = new int[2];
    /** The cow's feet, and its speed per frame. */
    int cowX;
    int cowY;
    int speedX;
    int speedY;
    int cameraX;
    /** 0 flower (one boost), 1 milk carton (one brake), -1 none. */
    int pickupType;
    int pickupX;
    int pickupY;
    /** Frames left in phase 10 before the cow is back on its platform. */
    int fallTimer;
}
