package com.quatelin.mdcclient.ui.components.containers;

/**
 * A skeleton container for the left side navigation, buttons, clock, etc.
 *
 */
public class DefaultLeftContainer extends LeftContainer {


    /**
     * The super constructor registers the clock and sets the grid layout. build() adds nothing.
     */
    public DefaultLeftContainer() {  
    }

    public void build() {
    }
}
