/*
 * A MIDlet owns the canvas and a frame thread that are both created and started in its
 * constructor, which also puts the canvas on the display. The thread repaints the canvas about
 * every 100 ms until quit clears the static instance; the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
    GameCanvas canvas;

    static GameMIDlet instance;

    Thread thread;

    /**
     * Delay for the current frame; run resets it to 100 after each sleep.
     */
    static short sleepMs = 100;

    long nFrameTime;

    public GameMIDlet()
    {
        canvas = new GameCanvas();
        instance = this;
        thread = new Thread( this );
        thread.start();
        Display.getDisplay( this).setCurrent( canvas );
    }

    public void startApp()
    {
        ;
    }

    public void pauseApp()
    {
        ;
    }

    public void destroyApp( boolean unconditional )
    {
        ;
    }

    public static void quit()
    {
        instance.destroyApp( true );
        instance.notifyDestroyed();
        // Clearing instance is what stops the loop in run.
        instance = null;
    }

    public void run()
    {
        // quit() clears instance, which ends the frame loop.
        while ( instance == this )
        {
            try
            {
                nFrameTime = System.currentTimeMillis();
                // MIDP repaint only queues a paint, so the measured time may not include painting.
                canvas.repaint();
                nFrameTime = System.currentTimeMillis() - nFrameTime;
                // Only recompute the delay when the previous frame used the default one
                if ( sleepMs == 100 )
                {
                    if ( nFrameTime < 80 )
                    {
                        // A 30 ms frame sleeps 70 ms, keeping frames about 100 ms apart; 80 ms or
                        // more sleeps only 10.
                        sleepMs= (short) ( 100 - nFrameTime );
                    }
                    else
                        sleepMs = 10;
                }
                thread.sleep( sleepMs );
                // Restoring the default lets the next frame recompute its delay.
                sleepMs = 100;
            }
            catch ( Exception ex )
            {
            }
        }
    }
}
