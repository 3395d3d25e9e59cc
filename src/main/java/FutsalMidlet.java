/*
 * Runs the game as a MIDlet: the constructor sets the static defaults, and the first startApp
 * builds the track list, a Random and a GameCanvas, then shows screen 0. The first showScreen
 * attaches the canvas to this host, starts its thread and makes it current; later calls hand the
 * target to the canvas's changeMode. Music uses one static Player, and currentTrack names the
 * resource loaded in it. loadTrack replaces and prefetches the player, and playTrack reuses it
 * when the same track is asked for again. playMusic and loadMusic do nothing while soundOn is
 * false.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class FutsalMidlet extends MIDlet
{
    /**
     * Set by the constructor; showScreen clears it while it attaches the canvas and sets it again
     * before making the canvas current.
     */
    public static FutsalMidlet instance;
    public byte screenId;
    public String[] tracks;
    private GameCanvas gameCanvas;
    private Displayable screen;
    public Random random;
    private boolean started;
    /**
     * Static settings, set to 2, 1 and true each time the constructor runs.
     */
    public static byte mode;
    public static byte level;
    public static boolean soundOn;
    public static byte reserved;


    public FutsalMidlet()
    {
        FutsalMidlet.mode = 2;
        FutsalMidlet.level = 1;
        FutsalMidlet.soundOn = true;
        // no screen has been shown yet
        this.screenId = GameCanvas.MODE_NONE;
        instance = this;
    }


    public final void startApp()
    {
        // The platform may call startApp again after pauseApp; the flag keeps a resumed MIDlet
        // from building a second canvas and track list.
        if(started)
        {
            return;
        }
        initTracks();
        
        this.random = new Random();
        this.started = true;
        this.gameCanvas = new GameCanvas();
        // This is the first showScreen call, so it attaches the canvas and makes it current with
        // screen 0.
        this.showScreen((byte)0);
    }


    /**
     * Returns the path unchanged.
     */
    private static String resolvePath(String raw)
    {
        return raw;
    }


    public final void pauseApp()
    {
    }


    public final void destroyApp(boolean unconditional)
    {
        stopAll();
        notifyDestroyed();
    }


    public final void quit()
    {
        stopAll();
        destroyApp(true);
        notifyDestroyed();
    }


    public final void showScreen(byte target)
    {
        // Only the first call, while screenId is still MODE_NONE, attaches the canvas and makes it
        // current; every later call just passes the target to changeMode.
        boolean first = (this.screenId == GameCanvas.MODE_NONE);
        if(!first)
        {
            this.gameCanvas.changeMode(target);
            return;
        }
        try
        {
            this.stopAll();
            this.screen = null;
            System.gc();
            this.screenId = target;
            instance = null;
            Runtime.getRuntime().gc();
            Display.getDisplay(this);
            this.gameCanvas.attachHost(this, this.screenId);
            this.screen = this.gameCanvas;
            // Starts the canvas thread only when none has been created.
            if(this.gameCanvas.thread == null)
            {
                this.gameCanvas.startThread();
            }
            instance = this;
            Display.getDisplay(instance).setCurrent(this.screen);
        }
        catch(Exception e)
        {
        }
    }


    /**
     * Shared by every call: currentTrack names the resource loaded in player, or is null when none
     * is loaded or the last load failed.
     */
    static String currentTrack = null;
    static Player player = null;


    private static void releasePlayer()
    {
        try
        {
        	player = null;
        } catch(Exception e)
        {
            System.out.println(e);
        }
    }


    private static void stopPlayer()
    {
        if(player != null)
        {
            try
            {
                // The state is read again after each step, so a started player is stopped,
                // deallocated and closed in one call.
                if(player.getState() == Player.STARTED)
                {
                    player.stop();
                }
                if(player.getState() == Player.PREFETCHED)
                {
                    player.deallocate();
                }
                if(player.getState() == Player.REALIZED)
                {
                    player.close();
                } 
                currentTrack = null;
            }
            catch(Exception ex)
            {
                currentTrack = null;
            }
        }
    }


    private static void loadTrack(String resource)
    {
        stopPlayer();
        try
        {
            currentTrack = resource;
            // The stream comes from the classpath resource and is read as MIDI; realize and
            // prefetch run here so a later start only has to begin playback.
            player = Manager.createPlayer(new Object().getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
            player.prefetch();
        }
        catch(Exception ex)
        {
            // Not loaded, so the next playTrack tries again.
            currentTrack = null;
        }
    }


    private static void playTrack(String resource)
    {
        try
        {
            // Compares references: tracks holds fixed String objects. Calling playMusic(1) twice
            // gives the same reference, so the second call only restarts a stopped player, while
            // switching to index 0 reloads.
            if(currentTrack != resource)
            {
                loadTrack(resource);
                player.start();
                return;
            }
            if(player.getState() != Player.STARTED)
            {
                if(player.getState() == Player.STARTED)
                {
                    player.stop();
                }
                player.start();
            }
        }
        catch(Exception ex)
        {
        }
    }


    private void initTracks()
    {
        tracks = new String[2];
        releasePlayer();
        tracks[0] = resolvePath("/whistle.mid");
        tracks[1] = resolvePath("/futsal.mid");
    }


    /**
     * index picks from tracks, which holds two entries (0 and 1); with sound off nothing plays.
     */
    public final void playMusic(int index)
    {
        if(!FutsalMidlet.soundOn)
        {
            return;
        }
        playTrack(tracks[index]);
    }


    public final void stopAll()
    {
        for(int i = 0; i < 2; i++)
        {
            stopPlayer();
        }
    }


    /**
     * Prepares the track without starting it, so a later playMusic with the same index finds
     * currentTrack equal and only calls start.
     */
    public final void loadMusic(int index)
    {
        if(!FutsalMidlet.soundOn)
        {
            return;
        }
        loadTrack(tracks[index]);
    }
}
