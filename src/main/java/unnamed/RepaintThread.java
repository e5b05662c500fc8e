/*
 * Repaints the given canvas about every 20 ms while the loading overlay is loading, then the
 * thread ends.
 */
package unnamed;

class RepaintThread extends Thread {

    private final MainCanvas canvas;

    RepaintThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        while (MainCanvas.loadingOverlay.isLoading()) {
            canvas.repaint();
            try {
                sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
