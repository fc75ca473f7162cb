/*
 * Stand-in for the dispatch server the terminal talks to over UDP. A plain loopback server that
 * speaks the terminal's framing (0x01 length+header 0x03 sections 0x05; header fields split by 0x02:
 * length, tag, device ID, hex code, hex flags; sections by 0x04, fields by 0x06), answers time sync,
 * admin password and login requests with their responses, ACKs the other messages that ask for it,
 * approves break requests (0x50) when the logon asked for approval, answers fallback logins while set
 * down, holds back its ACKs and answers for a while when told, and sends what a dispatcher sends from
 * its data file (dispatch-data.txt beside this file), or the last of it again. It uses none of the
 * program's classes.
 */
package dispatchserver;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {
    public static final int TERMINAL_PORT = 1234;

    /** A message the server received: header values and its sections (fields split by 0x06). */
    public static class Received {
        public final int code, tag, flags;
        public final String deviceId;
        public final List<String[]> sections = new ArrayList<>();
        public final String raw;
        /** A binary message's (header flag 2) bytes after its metadata and SOX, else null. */
        public final byte[] data;

        Received(String raw, int tag, String deviceId, int code, int flags, String body) {
            this.raw = raw; this.tag = tag; this.deviceId = deviceId; this.code = code; this.flags = flags;
            // text read as ISO-8859-1 holds the datagram's bytes one to one
            int x = (flags & 2) != 0 ? body.indexOf('\u0003') : -1;
            data = x < 0 ? null : body.substring(x + 1).getBytes(StandardCharsets.ISO_8859_1);
            for (String s : (x < 0 ? body : body.substring(0, x)).split("\u0004", -1)) {
                sections.add(s.split("\u0006", -1));
            }
        }

        public String field(int section, int field) {
            String[] s = sections.get(section);
            return field < s.length ? s[field] : null;
        }

        public String toString() {
            StringBuilder b = new StringBuilder("0x" + Integer.toHexString(code) + " tag " + tag + " from " + deviceId + ":");
            for (String[] s : sections) b.append(" [").append(String.join("|", s)).append(']');
            if (data != null) b.append(" + ").append(describe(data));
            return b.toString();
        }

        /** The bytes' count and, for a PNG, its size and how many of its pixels are not white. */
        static String describe(byte[] d) {
            try {
                java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(d));
                if (d.length > 8 && new String(d, 1, 3, StandardCharsets.ISO_8859_1).equals("PNG") && img != null) {
                    int ink = 0;
                    for (int y = 0; y < img.getHeight(); y++)
                        for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) ink++;
                    return d.length + " bytes, a PNG of " + img.getWidth() + "x" + img.getHeight() + " with " + ink + " pixels not white";
                }
            } catch (IOException e) {
                // not an image
            }
            return d.length + " bytes";
        }
    }

    private final List<Received> m_received = new ArrayList<>();
    private final Map<String, String> m_settings = new HashMap<>();
    private final Map<String, String[]> m_drivers = new HashMap<>();
    private final Map<String, String[]> m_messages = new HashMap<>();
    private DatagramSocket m_socket;
    private Thread m_thread;
    private int m_tag = 0;
    private volatile String m_deviceId;
    private volatile boolean m_running;
    private volatile long m_clockOffset;
    private final Map<Integer, Integer> m_ignore = new HashMap<>();
    private volatile int m_features;
    private volatile boolean m_down;
    private long m_holdUntil;
    private final List<Received> m_held = new ArrayList<>();
    private byte[] m_last;
    private String m_lastWhat;
    private String[] m_audio;

    public static DispatchServer start(int port, String dataFile) throws IOException {
        DispatchServer s = new DispatchServer();
        s.load(dataFile);
        s.m_deviceId = s.m_settings.get("device");
        s.m_socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        s.m_running = true;
        s.m_thread = new Thread(s::loop, "DispatchServer");
        s.m_thread.setDaemon(true);
        s.m_thread.start();
        System.out.println("[dispatch] listening on 127.0.0.1:" + port);
        return s;
    }

    public void stop() {
        m_running = false;
        if (m_socket != null) m_socket.close();
        try {
            if (m_thread != null) m_thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** While down the server answers nothing but fallback logins (0xF), as when dispatch is out of
     *  service and only its fallback side answers. */
    public void setDown(boolean down) {
        m_down = down;
    }

    /** Holds back the ACKs and answers to what it receives for ms (the messages are still logged and
     *  kept); they go out when the time is over. */
    public void hold(long ms) {
        synchronized (this) {
            m_holdUntil = System.currentTimeMillis() + ms;
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            }
            List<Received> held;
            synchronized (this) {
                if (System.currentTimeMillis() < m_holdUntil) return; // a later hold releases them
                held = new ArrayList<>(m_held);
                m_held.clear();
            }
            for (Received r : held) respond(r);
        }, "DispatchServer-hold");
        t.setDaemon(true);
        t.start();
    }

    /** Sends the last message that send or sendFromData sent once more, with the same tag. */
    public synchronized void resend() {
        if (m_last == null) System.out.println("[dispatch] nothing sent yet");
        else transmit(m_last, m_lastWhat + " again");
    }

    /** Data file: "key value" settings, "driver ID PIN STATUS TEXT FEATURES TABS [FIELDS_12-19]" and
     *  "msg NAME CODE FLAGS SECTIONS" lines (FLAGS: hex header flags, 1 asks for an ACK, 2 marks a
     *  binary payload, 800 sends as the vehicle agent), '#' comments. In texts '|' splits sections,
     *  '^' fields, '~' sub-fields (0x07) and '_' stands for a space; '\xHH' is the character of hex
     *  code HH (\x09 a tab, \x03, \x15), '\' before any other character is that character itself
     *  (\_ \| \^ \~ \\), and '\tone(HZ,MS)' is a sine tone of HZ hertz lasting MS milliseconds as
     *  audio in the format its voice stream's head (0x1000) declares: sample rate, bits, channels,
     *  s(igned) or u(nsigned), l(ittle) or b(ig) endian. */
    private void load(String dataFile) throws IOException {
        try (BufferedReader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] w = line.split("\\s+");
                if (w[0].equals("driver")) m_drivers.put(w[1], w);
                else if (w[0].equals("msg")) m_messages.put(w[1], w);
                else m_settings.put(w[0], w.length > 1 ? line.substring(w[0].length()).trim() : "");
            }
        }
    }

    private String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && s.startsWith("tone(", i + 1)) {
                int end = s.indexOf(')', i);
                String[] a = s.substring(i + 6, end).split(",");
                b.append(tone(b.toString(), Integer.parseInt(a[0]), Integer.parseInt(a[1])));
                i = end;
            } else if (c == '\\' && s.startsWith("x", i + 1)) {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 4), 16));
                i += 3;
            } else if (c == '\\') {
                b.append(s.charAt(++i));
            } else {
                int k = "|^~_".indexOf(c);
                b.append(k < 0 ? c : "\u0004\u0006\u0007 ".charAt(k));
            }
        }
        return b.toString();
    }

    /** A sine tone at half scale in the audio format the voice stream's head before it declares
     *  (its fields: state, stream ID, sequence, kind~flags~rate TAB bits TAB channels TAB sign TAB
     *  endianness), else the one the last head declared. */
    private String tone(String before, int hz, int ms) {
        String[] meta = before.split("\u0003", -1)[0].split("\u0006", -1);
        if (meta.length > 3) m_audio = meta[3].split("\u0007", -1)[2].split("\t", -1);
        if (m_audio == null) throw new IllegalArgumentException("a tone before any voice stream head");
        int rate = Integer.parseInt(m_audio[0]), bytes = Integer.parseInt(m_audio[1]) / 8;
        long half = 1L << (8 * bytes - 1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rate * ms / 1000; i++) {
            long v = Math.round(Math.sin(2 * Math.PI * hz * i / rate) * (half - 1) / 2) + ("u".equals(m_audio[3]) ? half : 0);
            for (int c = 0; c < Integer.parseInt(m_audio[2]); c++)
                for (int k = 0; k < bytes; k++)
                    b.append((char) (v >> 8 * ("b".equals(m_audio[4]) ? bytes - 1 - k : k) & 0xff));
        }
        return b.toString();
    }

    /** Sets the server's clock ahead of (or behind) the system clock by this many milliseconds. */
    public void setClockOffset(long ms) {
        m_clockOffset = ms;
    }

    /** Leaves the next `times` messages with this code unanswered and unacknowledged (still logged). */
    public synchronized void ignore(int code, int times) {
        m_ignore.put(code, times);
    }

    private synchronized boolean ignored(int code) {
        Integer n = m_ignore.get(code);
        if (n == null || n <= 0) return false;
        m_ignore.put(code, n - 1);
        return true;
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(m_received);
    }

    /** Waits up to timeoutMs for a message with this code; returns the first not yet returned by waitFor. */
    public synchronized Received waitFor(int code, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Received r : m_received) {
                if (r.code == code && !m_taken.contains(r)) {
                    m_taken.add(r);
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private final List<Received> m_taken = new ArrayList<>();

    /** Sends a message to the terminal; sections are joined by 0x04. Returns its tag. */
    public int send(int code, String... sections) {
        return send(code, 1, String.join("\u0004", sections), true);
    }

    /** Sends the data file's "msg NAME ..." entry. Returns its tag. */
    public int sendFromData(String name) {
        String[] w = m_messages.get(name);
        if (w == null) throw new IllegalArgumentException("no msg " + name + " in the data file");
        return send(Integer.parseInt(w[2], 16), Integer.parseInt(w[3], 16), unescape(w.length > 4 ? w[4] : ""), true);
    }

    private int send(int code, int flags, String body) {
        return send(code, flags, body, false);
    }

    /** Sends a message; the dispatcher's own (not ACKs and answers) is kept for resend. */
    private synchronized int send(int code, int flags, String body, boolean dispatcher) {
        int tag = ++m_tag;
        String header = "\u0002" + tag + "\u0002" + (m_deviceId == null ? "" : m_deviceId) + "\u0002"
                + Integer.toHexString(code) + "\u0002" + Integer.toHexString(0x2000 | flags);
        String rest = header + "\u0003" + body + "\u0005";
        int size = 1 + rest.length();
        int len = size + String.valueOf(size).length();
        if (String.valueOf(len).length() > String.valueOf(size).length()) len++;
        byte[] b = ("\u0001" + len + rest).getBytes(StandardCharsets.ISO_8859_1);
        String what = "0x" + Integer.toHexString(code) + " tag " + tag;
        if (dispatcher) {
            m_last = b;
            m_lastWhat = what;
        }
        transmit(b, what);
        return tag;
    }

    private void transmit(byte[] b, String what) {
        try {
            m_socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), TERMINAL_PORT));
            System.out.println("[dispatch] sent " + what);
        } catch (IOException e) {
            System.out.println("[dispatch] send failed: " + e);
        }
    }

    private void loop() {
        byte[] buf = new byte[65535];
        while (m_running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                m_socket.receive(p);
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                continue;
            }
            String msg = unsplit(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1));
            if (msg == null) continue;
            int sox = msg.indexOf('\u0003');
            // a binary payload may hold any byte: its message ends with the datagram
            int end = binary(msg, sox) && msg.endsWith("\u0005") ? msg.length() - 1 : msg.indexOf('\u0005');
            if (!msg.startsWith("\u0001") || end < 0 || sox < 0 || sox > end) {
                System.out.println("[dispatch] dropped a datagram without framing");
                continue;
            }
            String[] h = msg.substring(1, sox).split("\u0002", -1);
            Received r;
            try {
                r = new Received(msg.substring(0, end + 1), Integer.parseInt(h[1]), h[2],
                        Integer.parseInt(h[3], 16), Integer.parseInt(h[4], 16), msg.substring(sox + 1, end));
            } catch (RuntimeException e) {
                System.out.println("[dispatch] dropped a datagram with a bad header");
                continue;
            }
            m_deviceId = r.deviceId;
            System.out.println("[dispatch] received " + r);
            if (m_down && r.code != 0xF) {
                System.out.println("[dispatch] down: no answer");
                continue;
            }
            boolean held;
            synchronized (this) {
                held = System.currentTimeMillis() < m_holdUntil;
                if (held) m_held.add(r);
            }
            if (held) System.out.println("[dispatch] held: its ACK and answer wait");
            else respond(r);
            synchronized (this) {
                m_received.add(r);
                notifyAll();
            }
        }
    }

    private void respond(Received r) {
        if (!ignored(r.code) && !answer(r) && (r.flags & 1) != 0) send(0x100, 0, Integer.toString(r.tag));
    }

    private String m_split = "";

    /** Whether the header before the first SOX sets the binary flag (2). */
    private static boolean binary(String msg, int sox) {
        String[] h = msg.substring(0, Math.max(sox, 0)).split("\u0002", -1);
        return h.length == 5 && h[4].matches("[0-9a-fA-F]{1,7}") && (Integer.parseInt(h[4], 16) & 2) != 0;
    }

    /** A part of a split binary message (payload: HEAD 1, BODY 2 or TAIL 3 and the split ID, SOX, then
     *  its share of the whole message) is kept and ACKed when it asks, and null returned; the TAIL gives
     *  the whole message. Any other datagram is returned as it is. */
    private String unsplit(String msg) {
        int sox = msg.indexOf('\u0003');
        int next = msg.indexOf('\u0003', sox + 1);
        if (!binary(msg, sox) || next < 0 || "123".indexOf(msg.charAt(sox + 1)) < 0
                || msg.substring(sox, next).indexOf('\u0006') >= 0 || !msg.endsWith("\u0005")) return msg;
        String[] h = msg.substring(0, sox).split("\u0002", -1);
        if ((Integer.parseInt(h[4], 16) & 1) != 0) send(0x100, 0, h[1]);
        char part = msg.charAt(sox + 1);
        m_split = (part == '1' ? "" : m_split) + msg.substring(next + 1, msg.length() - 1);
        System.out.println("[dispatch] received part " + part + " of split message " + msg.substring(sox + 2, next));
        return part == '3' ? m_split : null;
    }

    /** Answers a request; its response stands for the ACK (an ACK alone means an old server). */
    private boolean answer(Received r) {
        switch (r.code) {
            case 0x400:
                send(0x500, 0, r.tag + "\u0006" + Long.toHexString(System.currentTimeMillis() + m_clockOffset));
                return true;
            case 0x700:
                send(0x800, 0, passwordResponse(r.field(0, 0), m_settings.getOrDefault("admin", "")));
                return true;
            case 0x1:
            case 0x2000:
                send(0x10, 0, logonResponse(r.field(1, 0), r.field(1, 1)));
                return true;
            case 0xF:
                // fallback login: answered (success) only while the dispatch side is down
                send(0xF0, 0, m_down ? "0" : "1");
                return true;
            case 0x6:
                // a break (action 0) from a driver whose logon asks for approval is a request: the
                // dispatcher acknowledges it, then approves it with a dispatch response (form 0
                // break, response 1, request id)
                if ((r.flags & 1) != 0) send(0x100, 0, Integer.toString(r.tag));
                if ("0".equals(r.field(1, 0)) && (m_features & 0x40) != 0) {
                    send(0x50, 0, "0\u00061\u0006" + r.field(1, 2));
                }
                return true;
            default:
                return false;
        }
    }

    /** Base64 of salt + SHA-1 of the salted forward mangle of MAC + "," + password, as the terminal's
     *  admin password dialog computes it (its substitution table and offsets as they stand). */
    static String passwordResponse(String mac, String password) {
        try {
            byte[] salt = new byte[4];
            new SecureRandom().nextBytes(salt);
            String str = mac + "," + password;
            int[] numberCodes = {0, 0, 0, 0, 0, 0, 0, 0};
            String solution = "eMsDp5XAtNngEGy6LYaO41ioSqCZ7Frj0I9dTuPmJ8bUvkxHhBVwcQWf2KlRz3";
            String limitedASCII = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            byte[] mangled = Arrays.copyOf(salt, salt.length + str.length());
            for (int i = 0; i < str.length(); ++i) {
                char c = str.charAt(i);
                int idx = limitedASCII.indexOf(c);
                if (idx >= 0) c = solution.charAt(idx);
                c += numberCodes[i % numberCodes.length];
                if (c >= 0x7E) c = (char) (((c - 0x20) % 0x5F) + 0x20);
                mangled[salt.length + i] = (byte) c;
            }
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(mangled);
            byte[] out = Arrays.copyOf(salt, salt.length + hash.length);
            System.arraycopy(hash, 0, out, salt.length, hash.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The logon response section (20 fields): status from the driver list (1 unknown driver,
     *  2 wrong PIN), the driver's feature and tab bits, the rest from the "logon.ID" setting of the
     *  driver, else the "logon" setting. */
    private String logonResponse(String id, String pinAndType) {
        String pin = pinAndType == null ? "" : pinAndType.split("\u0007", -1)[0];
        String[] d = m_drivers.get(id);
        String status, text, features = "0", tabs = "0";
        if (d == null) {
            status = "1"; text = "Unknown driver";
        } else if (!d[2].equals(pin)) {
            status = "2"; text = "Wrong PIN"; tabs = d[6]; // the terminal reads "no tabs" before the status
        } else {
            status = d[3]; text = unescape(d[4]); features = d[5]; tabs = d[6];
            m_features = Integer.parseInt(features, 16);
        }
        String[] rest = unescape(m_settings.getOrDefault("logon." + id, m_settings.getOrDefault("logon", ""))).split("\u0006", -1);
        String[] f = new String[20];
        Arrays.fill(f, "");
        for (int i = 0; i < rest.length && i + 3 < 13; i++) f[i + 3] = rest[i];
        // a driver line's optional last word: field 12 (pre-inspection list), then fields 14-19
        // (custom tab prompts and titles)
        String[] more = d != null && d.length > 7 ? unescape(d[7]).split("\u0006", -1) : new String[0];
        for (int i = 0; i < more.length && i + 13 < 20; i++) f[i == 0 ? 12 : i + 13] = more[i];
        f[0] = status; f[1] = text; f[2] = features; f[13] = tabs;
        return String.join("\u0006", f);
    }

    /** Runs the stand-in on its own: java dispatchserver.DispatchServer [port] [dataFile]. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 4000,
                args.length > 1 ? args[1] : "stubs/dispatchserver/dispatch-data.txt");
        Thread.currentThread().join();
    }
}
