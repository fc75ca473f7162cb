// Stand-in for the MIDlet API's MIDlet, as hosted by LWUITActivity: it keeps the hosting activity and
// runs the subclass's lifecycle hooks.
package javax.microedition.midlet;

import com.sun.lwuit.impl.android.LWUITActivity;

public abstract class MIDlet {
    private LWUITActivity activity;

    protected MIDlet() {
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    public void doSetAndroidActivity(LWUITActivity activity) {
        this.activity = activity;
    }

    /** The activity given to doSetAndroidActivity. */
    public android.app.Activity getAndroidActivity() {
        return activity;
    }

    /** Called on a fresh thread at every resume; the subclass's startApp tells a first start from a resume. */
    public void doStartApp() throws MIDletStateChangeException {
        startApp();
    }

    public void doPauseApp(boolean finishing) throws MIDletStateChangeException {
        pauseApp();
    }

    public void doDestroyApp(boolean unconditional) throws MIDletStateChangeException {
        destroyApp(unconditional);
    }
}
