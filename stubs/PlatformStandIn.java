/*
 * Stand-in for the video-surveillance platform's servers, so that the app can be run here. It is
 * not the platform: it speaks just what the app's ProtocolProcessor, KaerController and
 * UserProcessor send and read, over plain TCP on this machine.
 *
 *   center server   port 22616  key, login, node tree, heartbeat, zone defence with alarm push,
 *                               transfer request, camera control (logged and kept), password change
 *   transfer server port 22615  H.264 clip as 0x39 packets, a G.711 tone as 0x38 packets, and the
 *                               app's talk-back sound, decoded and measured
 *   user server     port 22617  only with --user-server: the platform's service-expiry check, which
 *                               always refuses (OVERMSG after each login, BINDMSG with --bind)
 *
 * Every event is printed as one line on standard output.
 *
 *   java stubs/PlatformStandIn.java [--data stubs/platform.txt] [--clip stubs/clip.h264] [--fps 10]
 *                                   [--no-transfer] [--user-server [--bind]] [--delay MS] [--stall]
 *
 * --delay makes the center wait MS before each answer, a slow server; --stall stops the video of
 * the first transfer connection after two seconds, leaving that connection open and silent.
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class PlatformStandIn {
    static final int CENTER_PORT = 22616;
    static final int TRANSFER_PORT = 22615;
    static final int USER_PORT = 22617;
    static final int MAX_PACKET = 3072;
    static final Charset GB2312 = Charset.forName("GB2312");

    /** Login result codes the app reads at byte 42 of the 0xC0 answer. */
    static final int LOGIN_SUCCESS = 13, LOGIN_WRONG_PASSWORD = 5, LOGIN_UNKNOWN_USER = 6;

    static final class User {
        String password;
        final int priv;

        User(String password, int priv) {
            this.password = password;
            this.priv = priv;
        }
    }

    static final class Node {
        int nodeId, parentId, type, status, inforId;
        String mac, name;
    }

    static final Map<String, User> users = new HashMap<>();
    static final List<Node> nodes = new ArrayList<>();
    /** Zone flags per device id (vid), as the last 0xC3 set them. */
    static final Map<Integer, byte[]> zones = new HashMap<>();
    static final AtomicInteger clientIds = new AtomicInteger(1000);
    static final AtomicInteger alarmSeq = new AtomicInteger(0);
    /** The clip's NALs, each with a 4-byte start code. */
    static List<byte[]> clipNals;
    static int fps = 10;
    static boolean bindMsg, stall;
    static int delay;
    static final AtomicInteger transfers = new AtomicInteger(0);

    public static void main(String[] args) throws Exception {
        String data = "stubs/platform.txt", clipPath = "stubs/clip.h264";
        boolean transfer = true, userServer = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": data = args[++i]; break;
                case "--clip": clipPath = args[++i]; break;
                case "--fps": fps = Integer.parseInt(args[++i]); break;
                case "--no-transfer": transfer = false; break;
                case "--user-server": userServer = true; break;
                case "--bind": bindMsg = true; break;
                case "--delay": delay = Integer.parseInt(args[++i]); break;
                case "--stall": stall = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        readData(data);
        clipNals = splitNals(Files.readAllBytes(Paths.get(clipPath)));

        serve(CENTER_PORT, PlatformStandIn::center);
        if (transfer) serve(TRANSFER_PORT, PlatformStandIn::transfer);
        if (userServer) serve(USER_PORT, PlatformStandIn::userServer);
        log("READY center=" + CENTER_PORT + (transfer ? " transfer=" + TRANSFER_PORT : "")
                + (userServer ? " user=" + USER_PORT : ""));
    }

    /** Data file lines: "user NAME PASSWORD PRIV" and "node ID PARENT TYPE STATUS INFOR MAC NAME". */
    static void readData(String path) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 8);
            if (f[0].equals("user")) {
                users.put(f[1], new User(f[2], Integer.parseInt(f[3])));
            } else if (f[0].equals("node")) {
                Node n = new Node();
                n.nodeId = Integer.parseInt(f[1]);
                n.parentId = Integer.parseInt(f[2]);
                n.type = Integer.parseInt(f[3]);
                n.status = Integer.parseInt(f[4]);
                n.inforId = Integer.parseInt(f[5]);
                n.mac = f[6].equals("-") ? "" : f[6];
                n.name = f[7];
                nodes.add(n);
            }
        }
    }

    interface Handler {
        void handle(Socket s, DataInputStream in) throws Exception;
    }

    static void serve(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            handler.handle(c, new DataInputStream(c.getInputStream()));
                        } catch (Exception e) {
                            // the peer went away
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.start();
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Reads one packet: 0xFF, a type byte, the total length (little-endian int at 2), the body. */
    static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] head = new byte[6];
        in.readFully(head);
        int length = getInt(head, 2);
        if (length < 6 || length > MAX_PACKET) throw new IOException("bad packet length " + length);
        byte[] p = Arrays.copyOf(head, length);
        in.readFully(p, 6, length - 6);
        return p;
    }

    static byte[] packet(int type, int length) {
        byte[] p = new byte[length];
        p[0] = (byte) 0xFF;
        p[1] = (byte) type;
        putInt(p, 2, length);
        return p;
    }

    static void send(OutputStream out, byte[] p) throws IOException {
        synchronized (out) {
            out.write(p);
            out.flush();
        }
    }

    static int getInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    static void putWord(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /** A zero-filled fixed-width field, read up to its first zero byte. */
    static String field(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    static byte[] fixed(String s, int len) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), len);
    }

    // ---------------------------------------------------------------- center server

    static void center(Socket s, DataInputStream in) throws Exception {
        OutputStream out = s.getOutputStream();
        byte[] key = new byte[8];
        int clientId = 0;
        String user = null;
        log("CENTER connected");
        try {
            while (true) {
                byte[] p = readPacket(in);
                if (delay > 0) Thread.sleep(delay);
                switch (p[1] & 0xFF) {
                    case 0xD0: {
                        clientId = clientIds.incrementAndGet();
                        new SecureRandom().nextBytes(key);
                        byte[] r = packet(0xD0, 18);
                        putInt(r, 6, clientId);
                        System.arraycopy(key, 0, r, 10, 8);
                        send(out, r);
                        break;
                    }
                    case 0xC0: {
                        String name = field(p, 42, 8);
                        int result = login(name, key, Arrays.copyOfRange(p, 58, 74));
                        if (result == LOGIN_SUCCESS) user = name;
                        byte[] r = packet(0xC0, 575);
                        putInt(r, 6, clientId);
                        r[42] = (byte) result;
                        putInt(r, 571, result == LOGIN_SUCCESS ? users.get(name).priv : 0);
                        send(out, r);
                        log("LOGIN user=" + name + " result=" + result);
                        break;
                    }
                    case 0xC5:
                        sendNodes(out);
                        break;
                    case 0xC1:
                        break;
                    case 0xC3:
                        defence(out, p);
                        break;
                    case 0x83: {
                        byte[] r = packet(0x83, 23);
                        r[14] = p[14];
                        // the transfer server is reached on the address the client reached us on
                        InetAddress local = s.getLocalAddress();
                        if (local instanceof Inet4Address) System.arraycopy(local.getAddress(), 0, r, 15, 4);
                        send(out, r);
                        log("VIDEO vid=" + getInt(p, 6) + " channel=" + ((p[14] & 0xFF) - 128));
                        break;
                    }
                    case 0x85:
                        log("PTZ vid=" + getInt(p, 6) + " channel=" + p[14] + " cmd=" + (p[15] & 0xFF) + " speed=" + p[16]);
                        break;
                    case 96:
                        modifyPassword(out, p, user);
                        break;
                    default:
                        log("CENTER took type=0x" + Integer.toHexString(p[1] & 0xFF) + " length=" + p.length);
                }
            }
        } finally {
            log("CENTER closed");
        }
    }

    static int login(String name, byte[] key, byte[] digest) throws Exception {
        User u;
        synchronized (users) {
            u = users.get(name);
        }
        if (u == null) return LOGIN_UNKNOWN_USER;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(fixed(name, 8));
        md5.update(key);
        md5.update(fixed(u.password, 8));
        return MessageDigest.isEqual(md5.digest(), digest) ? LOGIN_SUCCESS : LOGIN_WRONG_PASSWORD;
    }

    /** 0xC5 packets of 60-byte records after a 42-byte head, then a bare head that ends the list. */
    static void sendNodes(OutputStream out) throws IOException {
        int perPacket = (MAX_PACKET - 42) / 60;
        for (int start = 0; start < nodes.size(); start += perPacket) {
            List<Node> part = nodes.subList(start, Math.min(nodes.size(), start + perPacket));
            byte[] r = packet(0xC5, 42 + 60 * part.size());
            for (int i = 0; i < part.size(); i++) {
                Node n = part.get(i);
                int off = 42 + 60 * i;
                byte[] name = n.name.getBytes(GB2312);
                System.arraycopy(name, 0, r, off, Math.min(name.length, 31));
                r[off + 32] = (byte) n.type;
                r[off + 33] = (byte) n.status;
                putInt(r, off + 36, n.nodeId);
                putInt(r, off + 40, n.parentId);
                putInt(r, off + 44, n.inforId);
                byte[] mac = n.mac.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(mac, 0, r, off + 48, Math.min(mac.length, 12));
            }
            send(out, r);
        }
        send(out, packet(0xC5, 42));
        log("NODES sent=" + nodes.size());
    }

    /** 0xC3 with sub-command 0x75: keep the four flags, acknowledge, push the alarm update. */
    static void defence(OutputStream out, byte[] p) throws IOException {
        if (p[15] != 0x75) {
            log("CENTER took 0xc3 sub=0x" + Integer.toHexString(p[15] & 0xFF));
            return;
        }
        int vid = getInt(p, 20);
        byte[] flags = Arrays.copyOfRange(p, 28, 32);
        synchronized (zones) {
            zones.put(vid, flags);
        }
        byte[] r = packet(0xC3, 32);
        r[14] = (byte) 0xFF;
        r[15] = 0x75;
        putInt(r, 20, vid);
        r[28] = 0;
        send(out, r);
        log("ZONE vid=" + vid + " flags=" + flags[0] + "," + flags[1] + "," + flags[2] + "," + flags[3]);

        byte[] push = packet(0xF0, 31);
        push[14] = 0x0C;
        putInt(push, 15, alarmSeq.incrementAndGet());
        putInt(push, 19, vid);
        int bits = 0;
        for (int i = 0; i < 4; i++) if (flags[i] != 0) bits |= 1 << i;
        putInt(push, 27, bits);
        send(out, push);
    }

    /**
     * Code 96: the new password in the DES block at 10..17 and the old one at 19..26, each an
     * 8-byte zero-filled field under the protocol's own key. The old one must be the user's.
     */
    static void modifyPassword(OutputStream out, byte[] p, String user) throws Exception {
        byte[] r = packet(96, 11);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("CHANGEME".getBytes())));
        String newPassword = field(des.doFinal(p, 10, 8), 0, 8);
        String oldPassword = field(des.doFinal(p, 19, 8), 0, 8);
        synchronized (users) {
            if (user != null && users.get(user).password.equals(oldPassword)) {
                users.get(user).password = newPassword;
                r[10] = 0x0D;
            } else {
                r[10] = 0x01;
            }
        }
        send(out, r);
        log("PASSWORD user=" + user + " changed=" + (r[10] == 0x0D));
    }

    // ---------------------------------------------------------------- transfer server

    static final class Transfer {
        final OutputStream out;
        volatile boolean open = true, video, sound;
        boolean stall;
        int soundFrame;
        long talkSamples;
        double talkSquares;

        Transfer(OutputStream out) {
            this.out = out;
        }
    }

    static void transfer(Socket s, DataInputStream in) throws Exception {
        Transfer t = new Transfer(s.getOutputStream());
        t.stall = stall && transfers.incrementAndGet() == 1;
        log("TRANSFER connected");
        try {
            while (true) {
                byte[] p = readPacket(in);
                switch (p[1] & 0xFF) {
                    case 0xD0:
                        break;
                    case 0x8F:
                        request(t, p);
                        break;
                    case 0x38:
                        talk(t, p);
                        break;
                    default:
                        log("TRANSFER took type=0x" + Integer.toHexString(p[1] & 0xFF) + " length=" + p.length);
                }
            }
        } finally {
            t.open = false;
            log("TRANSFER closed");
        }
    }

    /** 0x8F: device id at 10, channel at 14, byte 15 video, 16 sound, 17 talk; 0 turns each on, 1 off. */
    static void request(Transfer t, byte[] p) {
        log("REQUEST vid=" + getInt(p, 10) + " channel=" + (p[14] & 0xFF) + " video=" + p[15] + " sound=" + p[16]
                + " talk=" + p[17]);
        if (p[15] == 0 && !t.video) {
            t.video = true;
            new Thread(() -> streamVideo(t)).start();
            log("STREAM video on");
        }
        if (p[16] == 0 && !t.sound) {
            t.sound = true;
            new Thread(() -> streamTone(t)).start();
            log("STREAM sound on");
        } else if (p[16] == 1 && t.sound) {
            t.sound = false;
            log("STREAM sound off");
        }
        if (p[17] == 0) log("TALK on");
        else if (p[17] == 1) log("TALK off");
    }

    /** The clip's NALs in 0x39 packets, looping at the clip's rate. */
    static void streamVideo(Transfer t) {
        int frame = 0;
        long stallAt = System.currentTimeMillis() + 2000;
        try {
            while (t.open) {
                for (byte[] nal : clipNals) {
                    if (!t.open) return;
                    if (t.stall && System.currentTimeMillis() > stallAt) {
                        log("STREAM video stalled");
                        return;
                    }
                    for (int off = 0; off < nal.length; off += MAX_PACKET - 23) {
                        int len = Math.min(MAX_PACKET - 23, nal.length - off);
                        byte[] r = packet(0x39, 23 + len);
                        putWord(r, 13, frame++);
                        r[20] = 0x01;
                        putWord(r, 21, len);
                        System.arraycopy(nal, off, r, 23, len);
                        send(t.out, r);
                    }
                    int type = nal[4] & 0x1F;
                    if (type == 1 || type == 5) Thread.sleep(1000 / fps);
                }
            }
        } catch (Exception e) {
            t.open = false;
        }
    }

    static List<byte[]> splitNals(byte[] b) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 <= b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                starts.add(i + 3);
                i += 2;
            }
        }
        List<byte[]> nals = new ArrayList<>();
        for (int k = 0; k < starts.size(); k++) {
            int from = starts.get(k);
            int to = k + 1 < starts.size() ? starts.get(k + 1) - 3 : b.length;
            while (to > from && b[to - 1] == 0) to--;
            byte[] nal = new byte[4 + to - from];
            nal[3] = 1;
            System.arraycopy(b, from, nal, 4, to - from);
            nals.add(nal);
        }
        return nals;
    }

    /** A 500 Hz tone at 8 kHz, G.711 mu-law, 160 samples from byte 27 of each 0x38 packet, every 20 ms. */
    static void streamTone(Transfer t) {
        int sample = 0;
        try {
            while (t.open && t.sound) {
                byte[] r = packet(0x38, 27 + 160);
                putWord(r, 13, t.soundFrame++);
                r[20] = 'P';
                for (int i = 0; i < 160; i++, sample++) {
                    r[27 + i] = linearToUlaw((int) Math.round(8000 * Math.sin(2 * Math.PI * 500 * sample / 8000.0)));
                }
                send(t.out, r);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            t.open = false;
        }
    }

    /** Talk-back: 160 mu-law bytes from 23, decoded and measured; a line every 25 packets. */
    static void talk(Transfer t, byte[] p) {
        int n = Math.min(160, p.length - 23);
        for (int i = 0; i < n; i++) {
            int v = ulawToLinear(p[23 + i]);
            t.talkSquares += (double) v * v;
        }
        t.talkSamples += n;
        if (t.talkSamples % (25 * 160) == 0) {
            log("TALK samples=" + t.talkSamples + " rms=" + Math.round(Math.sqrt(t.talkSquares / t.talkSamples)));
        }
    }

    static byte linearToUlaw(int pcm) {
        int mask = 0xFF;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        }
        pcm = Math.min(pcm, 32635) + 0x84;
        int seg = 7;
        for (int limit = 0x4000; seg > 0 && pcm < limit; limit >>= 1) seg--;
        return (byte) (((seg << 4) | ((pcm >> (seg + 3)) & 0x0F)) ^ mask);
    }

    static int ulawToLinear(byte code) {
        int u = ~code & 0xFF;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    // ---------------------------------------------------------------- user server

    /** Class byte 1 at [1], code at [14]: login (0) is answered, then refused; heartbeats (1) taken. */
    static void userServer(Socket s, DataInputStream in) throws Exception {
        OutputStream out = s.getOutputStream();
        while (true) {
            byte[] p = readPacket(in);
            if (p[14] == 0) {
                byte[] r = packet(1, 15);
                putInt(r, 6, clientIds.incrementAndGet());
                send(out, r);
                log("USER login");
                Thread.sleep(500);
                byte[] refuse = packet(1, 15);
                refuse[14] = (byte) (bindMsg ? 6 : 5);
                send(out, refuse);
                log("USER refused " + (bindMsg ? "BINDMSG" : "OVERMSG"));
            }
        }
    }
}
