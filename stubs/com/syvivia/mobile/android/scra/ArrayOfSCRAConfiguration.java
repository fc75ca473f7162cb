// Stand-in for the card-reader SDK's ArrayOfSCRAConfiguration: the list of configurations in a
// configuration service response.
package com.syvivia.mobile.android.scra;

import java.util.Vector;

public class ArrayOfSCRAConfiguration extends Vector<SCRAConfiguration> {
}
