package com.quatelin.mdcclient.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ResultReceiver;

import com.digi.wva.VehicleGateway;
import com.quatelin.mdcclient.rmpay.CommandService;

import dispatchserver.DispatchServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import pttserver.PttServer;

/**
 * The start: launches RMMobileActivity under Robolectric and feeds it the user's input, one command a
 * line, from the file named by -Dscript or from standard input. After each step it writes
 * target/start/step-N.png (AndroidView's back buffer) and prints the current form's texts.
 *
 *   tap TEXT          tap the component showing TEXT (a button of the Android dialog in front first)
 *   tapxy X Y         tap at a point
 *   field LABEL       tap the text field beside LABEL
 *   type TEXT         type text
 *   key CODE          an Android key code (4 is BACK, 66 is ENTER)
 *   gps LAT LON [SPEED]  a fix from the GPS location provider (SPEED in m/s)
 *   gps off|on        the user switches the GPS provider off or on in Android's location settings
 *   network wifi|mobile|none  the active network changes; Android broadcasts it (at start: Wi-Fi)
 *   ringer normal|vibrate|silent  the ringer mode changes; Android broadcasts it
 *   media down|up     the headset's media button
 *   press TEXT | press X Y  the finger goes down on the component (or point) and stays; release lifts it
 *   permission grant|deny  answer Android's permission dialog
 *   tapafter LABEL TEXT  tap the first component showing TEXT (one word) after LABEL
 *   wait MS           let the program run
 *   waitfor TEXT [MS] let the program run until the screen shows TEXT (default 20000 ms)
 *   extra KEY VALUE   put a string extra into the next answer
 *   answer CODE       answer the last activity started for a result (-1 is RESULT_OK)
 *   drag X1 Y1 X2 Y2 [...]  a touch stroke through the points on the program's own activity in front
 *                     (the signature screen, started when the program starts it for a result; tap
 *                     TEXT taps its buttons, and its result goes back to the program when it finishes)
 *   install PACKAGE   the device has this app installed (e.g. the payment app com.quatelin.payment)
 *   paycommand CMD    the payment app starts CommandService with this command (relogin)
 *   swipe TRACK1      the paired card reader reports a swipe of a card with this track 1
 *   nfc ID [bad]      a phone with a fare record (ID; bad: its checksum spoilt) is held to the NFC chip
 *                     (the program reads it in demo mode: device property 20000000)
 *   camera usb|unplug a USB camera is plugged in (allowed to the app) / unplugged
 *   camera choose TEXT  in the camera chooser, pick the entry containing TEXT and tap Ok
 *   camera qr TEXT    the running camera sees a frame holding the QR code of TEXT
 *   alc [LINE]        the audio/panic box (connected to port 10001 on first use) sends LINE (PTTON,
 *                     PTTOFF, PNCON, HBT, CDLOFF, ...); prints the lines the box received
 *   reply CODE        answer the last service intent that carried a "receiver" (its ResultReceiver),
 *                     with the extras given before
 *   restart           end the program's process and launch it again (its files stay)
 *   ptt call private USER | ptt call group ID USER
 *                     the dispatcher (user dispatch of ptt-data.txt) calls USER's terminal at the PTT
 *                     stand-in, alone or in group ID's call, and its end joins the call
 *   ptt talk MS [HZ]  the dispatcher talks in the newest call: a tone (440 Hz) for MS; prints what
 *                     the terminal's speaker played
 *   ptt listen MS     the dispatcher listens in the newest call for MS (voice packets heard)
 *   ptt end           the dispatcher leaves the newest call, which ends it for the terminal
 *   ptt message USER TEXT  the dispatcher leaves a PTT text message for USER
 *   send NAME         the stand-in dispatch server sends its data file's message NAME
 *   server down|up    the stand-in dispatch server stops answering (only its fallback login side
 *                     answers) and answers again
 *   server hold MS    it holds back its ACKs and answers for MS, then sends them
 *   server resend     it sends its last message (send NAME) again with the same tag
 *   audio             the bytes of audio Android played since the first "audio"
 *   quit
 *   link URI          as the first command only: launch the app by that link (eschat://activate/CODE)
 *
 * The PTT server stand-in runs on loopback (HTTP on -Dptt.port, default 18080, TCP and UDP on the
 * next two ports) and the PTT service's provisioning setting points at it.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35, qualifiers = "w1024dp-h600dp-land-mdpi", shadows = Devices.PhoneIsoDep.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void run() throws Exception
    {
        DispatchServer server = DispatchServer.start(Integer.getInteger("dispatch.port", 4000),
                "stubs/dispatchserver/dispatch-data.txt");
        VehicleGateway gateway = startGateway();
        // the PTT server stand-in, with the PTT service's provisioning setting pointed at it
        PttServer ptt = Host.startPttServer(Integer.getInteger("ptt.port", 18080));
        if (Boolean.getBoolean("ptt.voicePrivacy"))
        {
            Host.withVoicePrivacy();
        }
        try
        {
            run(server, ptt);
        }
        finally
        {
            server.stop();
            ptt.stop();
            if (gateway != null)
            {
                gateway.stop();
            }
        }
    }

    /** The stand-in vehicle gateway on 127.0.0.1 (HTTPS 443, events 5000), its odometer from -Dgateway.odometer. */
    private static VehicleGateway startGateway()
    {
        try
        {
            VehicleGateway gateway = new VehicleGateway(Integer.getInteger("gateway.port", 443));
            gateway.set("TotalDistance", Double.parseDouble(System.getProperty("gateway.odometer", "12345")));
            System.out.println("vehicle gateway at " + gateway.address());
            return gateway;
        }
        catch (Exception e)
        {
            System.out.println("no vehicle gateway: " + e);
            return null;
        }
    }

    private void run(DispatchServer server, PttServer ptt) throws Exception
    {
        String script = System.getProperty("script");
        BufferedReader in = new BufferedReader(script == null || script.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(script));
        // "link URI" as the first command launches the app by that link (e.g. eschat://activate/CODE)
        in.mark(4096);
        String first = in.readLine();
        while (first != null && (first.trim().isEmpty() || first.trim().startsWith("#")))
        {
            first = in.readLine();
        }
        Intent launch = null;
        if (first != null && first.trim().startsWith("link "))
        {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(first.trim().substring(5).trim()));
        }
        else
        {
            in.reset();
        }
        // the device's default ringtone, as a phone has one, and its clock runs
        Host.withRingtone();
        Host.clockRuns();
        // and its devices: the card reader paired, an NFC chip
        Devices.pairCardReader();
        Devices.withNfcChip();
        Host host = new Host(launch);
        host.idle(3000);
        File dir = new File("target/start");
        Intent answer = new Intent();
        int step = 0;
        show(host, dir, step++, "start");
        String line;
        while ((line = in.readLine()) != null)
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0])
            {
                case "tap":
                    if (!host.tapDialog(arg) && !(host.ownActivity() != null ? host.tapOwn(arg) : host.tap(arg)))
                    {
                        System.out.println("no component shows: " + arg);
                    }
                    break;
                case "field":
                    if (!host.tapField(arg))
                    {
                        System.out.println("no text field beside: " + arg);
                    }
                    break;
                case "tapxy":
                    String[] xy = arg.split("\\s+");
                    host.tapAt(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    break;
                case "type":
                    host.type(arg);
                    break;
                case "key":
                    host.key(Integer.parseInt(arg));
                    break;
                case "gps":
                    if (arg.equals("off") || arg.equals("on"))
                    {
                        host.gpsProvider(arg.equals("on"));
                        break;
                    }
                    String[] fix = arg.split("\\s+");
                    Host.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]),
                            fix.length > 2 ? Float.valueOf(fix[2]) : null);
                    host.idle(300);
                    break;
                case "network":
                    host.network(arg.equals("wifi") ? ConnectivityManager.TYPE_WIFI
                            : arg.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : -1);
                    break;
                case "ringer":
                    host.ringer(arg.equals("silent") ? AudioManager.RINGER_MODE_SILENT
                            : arg.equals("vibrate") ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
                    break;
                case "media":
                    host.media(arg.equals("down"));
                    break;
                case "press":
                    String[] pxy = arg.split("\\s+");
                    if (!(arg.matches("\\d+\\s+\\d+") ? host.press(Integer.parseInt(pxy[0]), Integer.parseInt(pxy[1])) : host.press(arg)))
                    {
                        System.out.println("no component shows: " + arg);
                    }
                    break;
                case "release":
                    if (!host.release())
                    {
                        System.out.println("nothing is pressed");
                    }
                    break;
                case "permission":
                    if (!host.permissions(arg.equals("grant")))
                    {
                        System.out.println("no permission is asked");
                    }
                    break;
                case "tapafter":
                    String[] lt = arg.split("\\s+(?=\\S+$)");
                    if (lt.length < 2 || !host.tapAfter(lt[0], lt[1]))
                    {
                        System.out.println("no component shows " + arg.replaceAll(".*\\s", "") + " after: " + lt[0]);
                    }
                    break;
                case "wait":
                    host.idle(Long.parseLong(arg));
                    break;
                case "waitfor":
                    String[] tm = arg.split("\\s+(?=\\d+$)");
                    Host shown = host;
                    if (!host.waitUntil(() -> shown.find(tm[0]) != null || shown.dialogShows(tm[0]), tm.length > 1 ? Long.parseLong(tm[1]) : 20000))
                    {
                        System.out.println("the screen does not show: " + tm[0]);
                    }
                    break;
                case "extra":
                    String[] kv = arg.split("\\s+", 2);
                    answer.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
                    continue;
                case "answer":
                    if (!host.answer(Integer.parseInt(arg), answer))
                    {
                        System.out.println("no activity was started for a result");
                    }
                    answer = new Intent();
                    break;
                case "drag":
                    if (!host.drag(java.util.Arrays.stream(arg.split("\\s+")).mapToInt(Integer::parseInt).toArray()))
                    {
                        System.out.println("no activity of the program's is in front to draw on");
                    }
                    break;
                case "install":
                    PackageInfo installed = new PackageInfo();
                    installed.packageName = arg;
                    shadowOf(host.activity.getPackageManager()).installPackage(installed);
                    break;
                case "paycommand":
                    host.activity.startService(new Intent().setClassName(host.activity, CommandService.class.getName())
                            .putExtra("rmpcommand", arg));
                    host.idle(500);
                    break;
                case "swipe":
                    Devices.swipe(arg);
                    host.idle(1000);
                    break;
                case "nfc":
                    String[] fare = arg.split("\\s+");
                    if (!Devices.tapPhone(host.activity, Long.parseLong(fare[0]), fare.length > 1 && fare[1].equals("bad")))
                    {
                        System.out.println("the NFC chip is not reading");
                    }
                    host.idle(1000);
                    break;
                case "camera":
                    String[] cam = arg.split("\\s+", 2);
                    Devices.surfaces(host.activity);
                    if (cam[0].equals("usb"))
                    {
                        Devices.plugUsbCamera(host.activity);
                    }
                    else if (cam[0].equals("unplug"))
                    {
                        Devices.unplugUsbCamera(host.activity);
                    }
                    else if (cam[0].equals("choose") && !Devices.chooseCamera(cam.length > 1 ? cam[1] : ""))
                    {
                        System.out.println("no camera chooser entry shows: " + (cam.length > 1 ? cam[1] : ""));
                    }
                    else if (cam[0].equals("qr") && !Devices.showQrCode(host.activity, cam.length > 1 ? cam[1] : ""))
                    {
                        System.out.println("no camera runs");
                    }
                    host.idle(1000);
                    break;
                case "alc":
                    Devices.AlcBox box = Devices.AlcBox.connected();
                    host.idle(500);
                    if (!arg.isEmpty())
                    {
                        box.send(arg);
                    }
                    host.idle(800);
                    System.out.println("   the box received: " + box.received() + (box.isClosed() ? " (closed)" : ""));
                    break;
                case "reply":
                    if (s_Receiver == null)
                    {
                        System.out.println("no service intent carried a receiver");
                    }
                    else
                    {
                        s_Receiver.send(Integer.parseInt(arg), answer.getExtras());
                        host.idle(500);
                    }
                    answer = new Intent();
                    break;
                case "restart":
                    host = host.restart();
                    host.idle(3000);
                    break;
                case "ptt":
                    String[] p = arg.split("\\s+", 4);
                    int call = ptt.lastCall();
                    int[] played = new int[2];
                    ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audio, format) ->
                    {
                        played[0] += audio.length;
                        for (byte b : audio)
                        {
                            played[1] += b != 0 ? 1 : 0;
                        }
                    };
                    try
                    {
                        switch (p[0])
                        {
                            case "call":
                                call = p[1].equals("private") ? ptt.invitePrivate(p[2], "dispatch")
                                        : ptt.invite(p[3], Integer.parseInt(p[2]));
                                if (call > 0)
                                {
                                    ptt.join(call);
                                }
                                break;
                            case "talk":
                                ShadowAudioTrack.addAudioDataListener(speaker);
                                ptt.talk(call, Host.tone(p.length > 2 ? Integer.parseInt(p[2]) : 440, Long.parseLong(p[1])));
                                host.idle(1000);
                                System.out.println("the terminal's speaker played " + played[0] + " bytes, "
                                        + played[1] + " not silent");
                                break;
                            case "listen":
                                ptt.listen(call, Long.parseLong(p[1]));
                                break;
                            case "end":
                                ptt.leave(call);
                                break;
                            case "message":
                                ptt.sendMessage("dispatch", p[1], arg.split("\\s+", 3)[2]);
                                break;
                            default:
                                System.out.println("unknown command: " + line);
                                continue;
                        }
                    }
                    catch (java.io.IOException e)
                    {
                        System.out.println("ptt " + p[0] + " failed: " + e);
                    }
                    ShadowAudioTrack.removeAudioDataListener(speaker);
                    host.idle(500);
                    break;
                case "send":
                    server.sendFromData(arg);
                    host.idle(500);
                    break;
                case "server":
                    String[] sv = arg.split("\\s+");
                    if (sv[0].equals("down") || sv[0].equals("up"))
                    {
                        server.setDown(sv[0].equals("down"));
                    }
                    else if (sv[0].equals("hold"))
                    {
                        server.hold(Long.parseLong(sv[1]));
                    }
                    else if (sv[0].equals("resend"))
                    {
                        server.resend();
                    }
                    else
                    {
                        System.out.println("unknown command: " + line);
                        continue;
                    }
                    host.idle(500);
                    break;
                case "audio":
                    System.out.println("audio played: " + Host.playedAudio());
                    break;
                case "quit":
                    return;
                default:
                    System.out.println("unknown command: " + line);
                    continue;
            }
            show(host, dir, step++, line);
        }
    }

    /** The ResultReceiver the last service intent for another app carried. */
    private static ResultReceiver s_Receiver;

    private static void show(Host host, File dir, int step, String what) throws Exception
    {
        File png = new File(dir, "step-" + step + ".png");
        // the program's own activity in front (Android starts it, and hands back its result)
        Activity own = host.ownActivity();
        if (own == null)
        {
            host.png(png);
        }
        else
        {
            Host.png(own, png);
        }
        System.out.println("== step " + step + ": " + what + " -> " + png);
        for (String t : own == null ? host.texts() : Host.texts(own))
        {
            System.out.println("   " + t);
        }
        // What other apps were sent: service intents, and the activity waiting for an answer
        for (Intent i : host.otherServices)
        {
            System.out.println("   to service " + i.getComponent() + ": " + i.getExtras());
            if (i.getParcelableExtra("receiver") != null)
            {
                s_Receiver = i.getParcelableExtra("receiver");
            }
        }
        host.otherServices.clear();
        // what the program shows outside the toolkit
        for (String t : host.outside())
        {
            System.out.println("   " + t);
        }
    }
}
