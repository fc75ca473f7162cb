/*
 * Carries one touch sample's x and y coordinates for stroke replay.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature;

class Point {
	float x, y;
	float dx, dy;

	@Override
	public String toString() {
		return x + ", " + y;
	}
}
