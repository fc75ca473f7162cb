// Stand-in for the LWUIT toolkit's Command: a named action with an id.
package com.sun.lwuit;

public class Command {
    private final String name;
    private final int id;

    public Command(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String toString() {
        return name;
    }
}
