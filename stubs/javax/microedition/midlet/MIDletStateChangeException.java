// Stand-in for the MIDlet API's MIDletStateChangeException: a checked exception a lifecycle hook may throw.
package javax.microedition.midlet;

public class MIDletStateChangeException extends Exception {
    public MIDletStateChangeException() {
        super();
    }

    public MIDletStateChangeException(String message) {
        super(message);
    }
}
