/**
 * Plays the running game from a test: its canvas, key presses as the phone sends them, and
 * waiting for the game's thread to reach a state. Loaded with the game's classes (see InMidlet).
 */
public class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The running MIDlet, set by InMidlet once the game has started. */
    public static Object midlet;

    static GameCanvas canvas() {
        return ((XConnection) midlet).canvas;
    }

    static void press(int key) {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        frames(2);
    }

    static void frames(int count) {
        try {
            Thread.sleep(count * 100L);
        } catch (InterruptedException e) {
        }
    }

    /** Waits up to the given seconds for the game to be in the state; true when it is. */
    static boolean waitState(int state, int seconds) {
        for (int i = 0; i < seconds * 20 && canvas().gameState != state; i++) {
            frames(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        return canvas().gameState == state;
    }
}
