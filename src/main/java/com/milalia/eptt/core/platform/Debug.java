/*
 * Filters and formats log lines and forwards them to one platform subclass held in the static
 * field out. Each debugN call pads its unused arguments with null and funnels into debug9, which
 * drops the message unless every bit of its level is in the filter mask, asks the subclass for a
 * buffer, appends the level name, message and each non-null argument, then passes the buffer to
 * output. While out is null, text goes to System.out instead.
 */
package com.milalia.eptt.core.platform;

public abstract class Debug {
    /**
     * Levels are single bits so that several can be OR-ed into one filter mask.
     */
    public static final int EXCEPTION = (1 << 4);
    public static final int DEBUG = (1 << 3);
    public static final int STATE = (1 << 2);
    public static final int WARN = (1 << 1);
    public static final int ERROR = (1 << 0);

    public static final int MAX_MESG_LENGTH = 160;

    /**
     * The default mask 0x17 passes every level except DEBUG.
     */
    private static int filter = (STATE | WARN | ERROR | EXCEPTION);

    protected static Debug out = null;

    public static void debug0(int level, String mesg) {
        debug9(level, mesg, null, null,
                null, null,
                null, null,
                null, null,
                null);
    }

    public static void debug1(int level, String mesg, Object o1) {
        debug9(level, mesg, o1, null,
                null, null,
                null, null,
                null, null,
                null);
    }

    public static void debug2(int level, String mesg, Object o1, Object o2) {
        debug9(level, mesg, o1, o2,
                null, null,
                null, null,
                null, null,
                null);
    }

    public static void debug3(int level, String mesg, Object o1, Object o2, Object o3) {
        debug9(level, mesg, o1, o2,
                o3, null,
                null, null,
                null, null,
                null);
    }

    public static void debug4(int level, String mesg, Object o1, Object o2, Object o3, Object o4) {
        debug9(level, mesg, o1, o2,
                o3, o4,
                null, null,
                null, null,
                null);
    }

    public static void debug5(int level, String mesg, Object o1, Object o2, Object o3, Object o4,
                              Object o5) {
        debug9(level, mesg, o1, o2,
                o3, o4,
                o5, null,
                null, null,
                null);
    }

    public static void debug6(int level, String mesg, Object o1, Object o2, Object o3, Object o4,
                              Object o5, Object o6) {
        debug9(level, mesg, o1, o2,
                o3, o4,
                o5, o6,
                null, null,
                null);
    }

    public static void debug7(int level, String mesg, Object o1, Object o2, Object o3, Object o4,
                              Object o5, Object o6, Object o7) {
        debug9(level, mesg, o1, o2,
                o3, o4,
                o5, o6,
                o7, null,
                null);
    }

    public static void debug8(int level, String mesg, Object o1, Object o2, Object o3, Object o4,
                              Object o5, Object o6, Object o7, Object o8) {
        debug9(level, mesg, o1, o2,
                o3, o4,
                o5, o6,
                o7, o8,
                null);
    }

    public static void debug9(int level, String mesg, Object o1, Object o2, Object o3, Object o4,
                              Object o5, Object o6, Object o7, Object o8, Object o9) {
        StringBuffer buf;

        // A level passes only if all of its bits are set in the filter: with the default 0x17,
        // DEBUG (8) gives 0x17 & 8 = 0, which is not 8, so the call returns before any buffer is
        // taken.
        if ((filter & level) != level) {
            return;
        }

        buf = getBuf();
        // getBuf returns null when out is unset, and a subclass may also return null; either way
        // only the level in hex and the raw message are printed, without the arguments.
        if (buf == null) {
            System.out.println("Failed to get debug buffer: Level: 0x" +
                    Integer.toHexString(level).toUpperCase() + ": " + mesg);
            return;
        }

        // getLevelName matches exact values, so a combined level such as WARN | ERROR (3) is
        // labelled UNKNOWN.
        buf.append(getLevelName(level)).append(": ").append(mesg);

        // Arguments are appended straight after the message with no separator, so any spacing must
        // already be in mesg or the arguments; null arguments are skipped.
        if (o1 != null) {
            buf.append(o1);
        }
        if (o2 != null) {
            buf.append(o2);
        }
        if (o3 != null) {
            buf.append(o3);
        }
        if (o4 != null) {
            buf.append(o4);
        }
        if (o5 != null) {
            buf.append(o5);
        }
        if (o6 != null) {
            buf.append(o6);
        }
        if (o7 != null) {
            buf.append(o7);
        }
        if (o8 != null) {
            buf.append(o8);
        }
        if (o9 != null) {
            buf.append(o9);
        }

        if (out != null) {
            out.output(level, buf);
        } else {
            System.out.println("Level: " + level + ": " + buf);
        }
    }

    /**
     * Passes a null buffer to the subclass, and prints the stack trace whether or not out is set.
     */
    public static void exception(Exception e) {
        if (out != null) {
            out.exception(EXCEPTION, null, e);
        } else {
            System.out.println(e.toString());
        }
        e.printStackTrace();
    }

    protected abstract StringBuffer allocateStringBuffer();

    protected abstract void output(int level, StringBuffer buf);

    protected abstract void exception(int level, StringBuffer buf, Throwable e);

    private static StringBuffer getBuf() {
        if (out == null) {
            System.out.println("out not set");
            return null;
        }

        return out.allocateStringBuffer();
    }

    public static int getFilter() {
        return filter;
    }

    /**
     * WARN is padded with a leading space to five characters, the same width as ERROR, STATE and
     * DEBUG.
     */
    public static String getLevelName(int level) {
        if (level == ERROR) {
            return "ERROR";
        } else if (level == WARN) {
            return " WARN";
        } else if (level == STATE) {
            return "STATE";
        } else if (level == DEBUG) {
            return "DEBUG";
        } else if (level == EXCEPTION) {
            return "EXCEPTION";
        } else {
            return "UNKNOWN";
        }
    }

    private static StringBuffer hexDumpBuf = new StringBuffer(1024);

    /**
     * Writes two lowercase hex digits per byte from data[offset] onward, with a space before every
     * fourth byte after the first: 0A 1B 2C 3D 4E gives 0a1b2c3d 4e. It returns the shared buffer
     * itself, so its text is replaced by the next hexDump call.
     */
    public static StringBuffer hexDump(byte[] data, int offset, int length) {
        synchronized (hexDumpBuf) {
            String s16;
            hexDumpBuf.delete(0, hexDumpBuf.length());
            for (int i = 0; i < length; i++) {
                s16 = Integer.toHexString(data[i + offset] & 0xFF);
                if ((i > 0) && (i % 4 == 0)) {
                    hexDumpBuf.append(" ");
                }
                if (s16.length() < 2) {
                    hexDumpBuf.append("0");
                }
                hexDumpBuf.append(s16);
            }
            return hexDumpBuf;
        }
    }

    /**
     * Replaces the mask wholesale; despite the parameter name, set bits are the levels that get
     * printed, so 0 suppresses every non-zero level.
     */
    public static void setFilter(int ignoreMask) {
        filter = ignoreMask;
    }
}
