/*
 * Pairs a public name with a boolean state; the no-argument constructor leaves them null and
 * false.
 */
package com.milalia.eptt.core.common;

public class DndState {
	public String name;
	public boolean state;

	public DndState() {
	}

	public DndState(String name, boolean state) {
		super();
		this.name = name;
		this.state = state;
	}
}
