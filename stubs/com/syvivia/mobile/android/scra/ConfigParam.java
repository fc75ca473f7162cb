// Stand-in for the card-reader SDK's ConfigParam: one NAME=VALUE audio reader setting of a
// configuration.
package com.syvivia.mobile.android.scra;

public class ConfigParam {

    public String Name;
    public String Value;
}
