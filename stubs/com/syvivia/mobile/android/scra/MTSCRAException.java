// Stand-in for the card-reader SDK's MTSCRAException: the checked error of the reader's
// configuration calls.
package com.syvivia.mobile.android.scra;

public class MTSCRAException extends Exception {

    public MTSCRAException(String message) {
        super(message);
    }
}
