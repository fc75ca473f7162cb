/*
 * Immutable base for decoded items, carrying only a position fixed at construction.
 */
package com.quatelin.mdcclient.peripherals.qrcodereader.oned.rss.expanded.decoders;

abstract class DecodedObject {
	
	  private final int newPosition;

	  DecodedObject(int newPosition) {
	    this.newPosition = newPosition;
	  }

	  final int getNewPosition() {
	    return newPosition;
	  }

	}
