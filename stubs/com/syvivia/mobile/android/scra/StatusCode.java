// Stand-in for the card-reader SDK's StatusCode: the status part of a configuration service
// response. The project only creates it empty.
package com.syvivia.mobile.android.scra;

public class StatusCode {
}
