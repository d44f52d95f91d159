/**
 * Plays the running game from a test: its canvas, key presses as the phone sends them, and
 * waiting for the game's thread to reach a state. Loaded with the game's classes (see InMidlet).
 */
public class Play {
    /**
     * Negative codes, as the canvas gets them from the phone's arrows, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The running MIDlet, set by InMidlet once the game has started. */
    public static Object midlet;

    static GameCanvas canvas() {
        // Throws NullPointerException until InMidlet has set midlet.
        return ((XConnection) midlet).canvas;
    }

    static void press(int key) {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        // 200 ms for the game's thread to take the press.
        frames(2);
    }

    /**
     * One frame is 100 ms: frames(5) waits half a second, frames(0) not at all.
     */
    static void frames(int count) {
        try {
            Thread.sleep(count * 100L);
        } catch (InterruptedException e) {
        }
    }

    /** Waits up to the given seconds for the game to be in the state; true when it is. */
    static boolean waitState(int state, int seconds) {
        // Twenty checks a second: five seconds means up to 100 checks.
        for (int i = 0; i < seconds * 20 && canvas().gameState != state; i++) {
            frames(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        return canvas().gameState == state;
    }

    /** Holds the key down for the given frames before letting it go, as a player holds a key. */
    static void hold(int key, int count) {
        canvas().keyPressed(key);
        frames(count);
        canvas().keyReleased(key);
        frames(2);
    }

    /** True when the main menu is shown, at rest, and takes keys. */
    static boolean inMenu() {
        GameCanvas c = canvas();
        // listY at basePos means the list no longer glides, so presses are taken.
        return c.gameState == 0 && c.titleMenuPage && c.fadeFinished && !c.paused && c.listY == c.basePos;
    }

    /**
     * From start-up: waits through the logo pages to the sound question, answers it with a soft
     * key (LEFT_SOFT sound on, RIGHT_SOFT off) and waits for the main menu. True once the menu
     * takes keys; at once when it already does.
     */
    static boolean toMenu(int soundKey) {
        GameCanvas c = canvas();
        if (inMenu()) {
            return true;
        }
        // Up to 300 frames (30 s) for the logos; the key is pressed even if the question never
        // came.
        for (int i = 0; i < 300 && !(c.gameState == 0 && c.soundPromptPage && !c.paused); i++) {
            frames(1);
        }
        press(soundKey);
        for (int i = 0; i < 100 && !inMenu(); i++) {
            frames(1);
        }
        return inMenu();
    }

    /** Moves the main menu down to the item (a code of mainMenuItems) and chooses it with fire. */
    static void choose(int item) {
        GameCanvas c = canvas();
        // One round at most: an item not listed ends the loop, and fire takes the current one.
        for (int i = 0; i < c.mainMenuItems.length && c.mainMenuItems[c.titleMenuIndex] != item; i++) {
            press(DOWN);
            for (int j = 0; j < 20 && c.listY != c.basePos; j++) {
                frames(1);
            }
        }
        press(FIRE);
    }

    /**
     * From start-up to a new game in the player's hands: the menu's new game (item 11), the
     * loading screen, the opening text, the party's walk-in and its dialog. True once the hero
     * takes keys on map 0.
     */
    static boolean newGame() {
        toMenu(RIGHT_SOFT);
        choose(11);
        return waitState(7, 60) && settle();
    }

    /**
     * Pages through dialogs and messages with fire until the map takes keys again (state 7 with
     * no event, cutscene, fade or text running and the hero standing). True when it does.
     */
    static boolean settle() {
        GameCanvas c = canvas();
        int still = 0;
        // Five quiet frames in a row are needed; a press or a busy frame resets the count.
        for (int i = 0; i < 600 && still < 5; i++) {
            if (c.pendingText != "" || c.gameState == 9) {
                press(FIRE);
                still = 0;
            } else {
                frames(1);
                boolean ready = c.gameState == 7 && !c.cutsceneMode && !c.actionPending && !c.paused
                        && c.fightCountdown == 0 && !c.heroActor.moving;
                still = ready ? still + 1 : 0;
            }
        }
        return still >= 5;
    }

    /**
     * Walks the hero with a direction key, one tile per press, as far as the tiles are free: each
     * press is held until the step starts and then let go. A blocked step only turns the hero.
     */
    static void walk(int key, int tiles) {
        GameCanvas c = canvas();
        for (int t = 0; t < tiles; t++) {
            int x = c.heroActor.posX, y = c.heroActor.posY;
            c.keyPressed(key);
            // Ten frames at most, so a blocked step ends here too.
            for (int i = 0; i < 10 && !c.heroActor.moving && c.heroActor.posX == x && c.heroActor.posY == y; i++) {
                frames(1);
            }
            c.keyReleased(key);
            for (int i = 0; i < 20 && c.heroActor.moving; i++) {
                frames(1);
            }
            frames(1);
        }
    }

    /** Waits for an event's scrolling text on the dark screen to be up, and gives its text. */
    static String scrollingText() {
        GameCanvas c = canvas();
        for (int i = 0; i < 50 && (!c.eventBoardShown || c.paused); i++) {
            frames(1);
        }
        return c.board.text;
    }

    /** How many of the item the party's bag holds. */
    static int count(int item) {
        short[][] bag = canvas().bagItems;
        // bag[0] holds item codes and bag[1] their counts at the same index; a null bag means
        // none.
        for (int i = 0; bag != null && i < bag[0].length; i++) {
            if (bag[0][i] == item) {
                return bag[1][i];
            }
        }
        return 0;
    }
}
