import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet implements Runnable {

    /*
     * Initialise the main components of the game
     */
    public final IslandConquestCanvas canvas;
    private final Display display;

    public Midlet() {
        display = Display.getDisplay(this);
        canvas = new IslandConquestCanvas(this);

    }

    /**
     * Start the shell
     */
    public final void startApp() {
        display.setCurrent(canvas);

    }
    int startAction = 0;

    /**
     * loading is set before the thread starts, so the canvas sees it at once. run clears it when
     * the work ends. Task 0 loads the images, 1 reloads them and 2 loads the battle images.
     */
    final void startTask(int task) {
        IslandConquestCanvas.loading = true;
        IslandConquestCanvas.loadProgress = 0;
        startAction = task;
        new Thread(this).start();
    }

    /**
     * Empty methods
     */
    public final void pauseApp() {
    }

    /**
     * Destroy the shell and save settings
     */
    public final void destroyApp(boolean unconditional) {
        // Settings are saved whatever the value of unconditional.
        IslandConquestCanvas.saveSettings();
        notifyDestroyed();
    }

    /**
     * Override the run procedure to do the actions that are too heavy to run in
     * a single tick
     */
    public final void run() {
        // Runs on its own thread, so heavy loading does not block the UI.
        switch (startAction) {
            case 0:
                IslandConquestCanvas.loadImages();
                break;
            case 1:
                canvas.reloadImages();
                break;
            case 2:
                IslandConquestCanvas.loadBattleImages();
        }
        IslandConquestCanvas.loading = false;
    }

    public static String[] texts;
    public static String[] labels;
    public static int textCount = 0;
    public static int labelCount = 0;

    /**
     * Convenient method to load the campaign mission texts
     *
     * @throws IOException if the resource cannot be read
     */
    public static void loadTexts(Object object, String res) throws IOException {
        // The resource holds an unsigned 16-bit count followed by that many readUTF strings. Each
        // call replaces the whole texts array.
        DataInputStream dataInput = new DataInputStream(object.getClass().getResourceAsStream(res));
        textCount = dataInput.readUnsignedShort();
        texts = new String[textCount];
        for (int i = 0; i < textCount; i++) {
            texts[i] = dataInput.readUTF();
        }
        dataInput.close();
    }

    /**
     * Convenient method to load the lines of the help text
     *
     * @throws IOException if the resource cannot be read
     */
    public static void loadLabels(Object object, String res) throws IOException {
        DataInputStream dataInput = new DataInputStream(object.getClass().getResourceAsStream(res));
        labelCount = dataInput.readUnsignedShort();
        labels = new String[labelCount];
        for (int i = 0; i < labelCount; i++) {
            labels[i] = dataInput.readUTF();
        }
        dataInput.close();
    }
}
