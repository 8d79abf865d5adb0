import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Used to play MIDI or AMR sounds.
 */
public final class SoundPlayer {

    /**
     * Shared by every player. Turning it off makes every play call return without sound.
     */
    private static boolean enabled = true;
    /**
     * The player object.
     */
    private Player player = null;
    /**
     * The priority of the sound.
     */
    private int priority;
    /**
     * The current sound object.
     */
    private static SoundPlayer current = null;

    /**
     * Creates a player without a sound.
     */
    public SoundPlayer() {
    }

    public SoundPlayer(String resName) {
        this(resName, 0);
    }

    /**
     * Whether sounds are enabled.
     */
    public static boolean isEnabled() {
        return enabled;
    }
   //Enable sound system
    public  static void  setEnabled(boolean flag)
    {
        // The current sound is stopped first. Enabling sound does not restart anything, so callers
        // start the music themselves.
        stopCurrent();
        enabled =  flag;
    }
    //Toggle sound
    public static final void toggle() {
        stopCurrent();
        enabled = !enabled;
    }
    /**
     * Constructor.
     *
     * @param resName The name of the resource.
     * @param priority The priority of the sound.
     */
    private SoundPlayer(String resName, int priority) {
        InputStream in = getClass().getResourceAsStream(resName);
        try {
            /*Initialize sound player*/
            String type = "audio/midi";
            // The type is picked from the extension: ".amr" is played as AMR and anything else as
            // MIDI.
            if (resName.endsWith(".amr")) {
                type = "audio/amr";
            }
            player = Manager.createPlayer(in, type);
            // Prefetched up front. If anything fails, player stays null and play does nothing.
            player.prefetch();
        } catch (Exception e) {
        }
        // Every instance made here gets priority 0, so a started sound is never cut off by another
        // one.
        this.priority = priority;
    }

    public static final void stopCurrent() {
        if (current != null) {
            current.stopPlayer();
            current = null;
        }
    }

    /**
     * Only a player in the STARTED state is stopped. Errors are ignored.
     */
    private void stopPlayer() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Does nothing while sound is disabled, or when this object has no player.
     */
    public final void play(boolean repeat) {
        if (enabled == false) {
            return;
        }
        if (player == null) {
            return;
        }
        // if a sound of equal or higher priority is already playing, leave it
        // playing
        if (((current != null) && (current.player != null) && (current.player.getState() == Player.STARTED)) && (current.priority >= priority)) {
            return;
        }

        // Any quieter sound is stopped first, so only one player runs at a time.
        stopCurrent();

        // start the sound
        try {
            if (repeat) {
                // -1 makes the player loop without end.
                player.setLoopCount(-1);
            }
            player.start();
            // This becomes current only after start succeeds.
            current = this;
        } catch (Exception e) {
        }

    }
}
