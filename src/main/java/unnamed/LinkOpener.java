/*
 * Asks the MIDlet platform, on its own thread, to open a fixed web address, and prints the stack
 * trace if no handler is found.
 */
package unnamed;

import com.ty.midlet.AppMid;

import javax.microedition.io.ConnectionNotFoundException;

final class LinkOpener extends Thread {
    private final MenuScreen host;

    LinkOpener( MenuScreen host ) {
        this.host = host;
    }

    public void run() {
        try{
            AppMid.mid.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
