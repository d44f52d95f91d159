/**
 * Runs the canvas's threadBody on this thread once the thread is started.
 */
class GameCanvasThread extends Thread {
    private final GameCanvas canvas;

    GameCanvasThread(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public void run() {
        canvas.threadBody();
    }
}
