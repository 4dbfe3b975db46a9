/*
 * Routes the MIDlet lifecycle to one BlockBreakerCanvas: start refreshes it, pause suspends
 * painting, and destroy shuts it down.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    public static BlockBreakerCanvas controller;
    public static cMIDlet instance;

    public cMIDlet() {
        instance = this;
        controller = new BlockBreakerCanvas();
        
    }

     public final void startApp() {
         controller.refresh();
    }

    public final void pauseApp() {
        controller.suspendPainting();
    }

    public final void destroyApp(boolean unconditional) {
        controller.shutdown();
        // Tells the platform the MIDlet is finished, only after the canvas has shut down.
        notifyDestroyed();
    }
}
