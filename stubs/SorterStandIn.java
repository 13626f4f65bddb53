/*
 * Stand-in for the cell sorter ("WOLF") and everything the program reaches through it: the sorter
 * itself (detection, gates, sorting into channel A or C, counts, status, DC offsets, lasers, LEDs,
 * purge valve, pumps, leak sensor), its plate dispenser N1, the chip-alignment servos and camera,
 * the RFID cartridge reader, and the CS1 chiller/stirrer. Plain Java 17, no libraries, loopback.
 *
 *   java stubs/SorterStandIn.java [--tcp-port 6341] [--cs1-port 5025] [--bind 127.0.0.1]
 *        [--serial SIM0001] [--flavor Gen2|Original] [--laser2 0|405|561|637] [--firmware 3.2.40]
 *        [--cartridge <23-digit UDI>] [--n1 true|false] [--rate <events/s, 300>]
 *        [--population <fraction>:<BSC>,<FSC>,<FL1>,<FL2>,<FL3>,<FL4>,<FL5> ...] (mean heights)
 *        [--best-delay <A>,<C> (45,55)] [--chip <x>,<y>,<z> mm (12.9,12.1,4.6)]
 *        [--servo-speed <mm/s, 5>] [--backlash <mm, 0>] [--camera-fps <frames/s, else as the program asks>]
 *        [--offsets-every-ms 1000] [--status-every-ms 100] [--osv-lag-ms <A>,<C> (0,0)] [--seed 1]
 *      faults: [--no-answer version,offsets,servo,camera,n1,rfid,discovery,cs1]
 *        [--drop-link-after <s>] [--leak true] [--error <code>:<text>] [--clog A|B|C:<share of unsorted events>]
 *
 * Start the program with -Dwolf.broadcast.address=127.0.0.1: its discovery broadcast (UDP 1436,
 * answer to 1438) then reaches this process, which announces its TCP port, and the CS1 pane's
 * commands come to --cs1-port. Each line typed on stdin is read as more options and applied at
 * once (e.g. "--drop-link-after 0", "--leak true", "--error 5013:camera").
 *
 * Links (README "Wire formats the code left open" and the program's tcp/* classes):
 *  - discovery: any datagram on UDP 1436 is answered with SerialNumber, Port, Flavor and Laser2.
 *  - TCP: uint32 BE length + body (00 type ...). Status (0x01) ten times a second, DC offsets (0x04)
 *    once a second and after 0x05; answers to version, servo, camera, N1, RFID; events (0x02)
 *    while detection is on and the sample pump runs, drawn from the populations, sorted by the
 *    gates sent (pull = A, push = C) on the FL heights compensated by the last 0x07 matrix; a sorted cell reaches its channel with the chance
 *    exp(-((delay - best) / 25)^4) of the sort delay sent, else channel B.
 *  - CS1: one text reply per datagram; temperatures follow the set point / duty over time.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class SorterStandIn {

    // ---- settings (command line / stdin) ----
    int tcpPort = 6341, cs1Port = 5025, laser2 = 0;
    String bind = "127.0.0.1", serial = "SIM0001", flavor = "Gen2", cartridge;
    short[] firmware = {3, 2, 40};
    boolean n1Present = true, leak;
    double rate = 300, bestDelayA = 45, bestDelayC = 55;
    double[] chip = {12.9, 12.1, 4.6};
    double cameraFps;
    long offsetsEveryMs = 1000, statusEveryMs = 100, osvLagA, osvLagC;
    final java.util.ArrayDeque<long[]> osvArriving = new java.util.ArrayDeque<>(); // {due ms, channel 0..2}
    final List<double[]> populations = new ArrayList<>();
    final Set<String> noAnswer = new HashSet<>();
    double dropLinkAfter = -1;
    String error;
    int clogChannel = -1; // a clog sends this share of the unsorted stream past channel 0..2's OSV detector
    double clogShare;
    Random rnd = new Random(1);

    // ---- sorter state, kept across connections ----
    boolean gen1Laser, pogo, epi, valve, detection, sampleRunning, highPurity;
    final boolean[] lasers = new boolean[5];
    float delayA, delayC, minSortInterval;
    final float[] osvPeak = new float[3], offsets = new float[14];
    List<Gate> pull = List.of(), push = List.of();
    double[][] comp; // Gen2 0x07 as sent (transposed): compensated row j = sum over i of comp[j][i] x raw i
    long impA, impB, impC, trigA, trigC, aborted, osvA, osvB, osvC;
    long clockUs, lastSortUs = -1_000_000_000L;
    boolean singleCellMode, finished; // [58]: set when the n cells are sorted, sent in one status
    int pendingCells, cellId;
    byte pendingDir;
    double exposure = 1000;
    final Servo[] servos = {null, new Servo(12.5), new Servo(12.5), new Servo(5)};
    final N1Axis[] n1 = {null, new N1Axis(), new N1Axis(), new N1Axis()};
    byte[] n1Spec = ByteBuffer.allocate(22).putInt(18).put((byte) 0).put((byte) 2).putShort((short) 1438)
            .putShort((short) 1124).putShort((short) 1213).putShort((short) 899).putShort((short) 500)
            .putShort((short) 1270).putShort((short) 1270).putShort((short) 846).array();

    // ---- current link ----
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    volatile Socket socket;
    DataOutputStream out;
    ScheduledFuture<?> frames;

    public static void main(String[] args) throws Exception {
        SorterStandIn s = new SorterStandIn();
        s.apply(args);
        if (s.populations.isEmpty()) {
            s.populations.add(new double[] {0.7, 60000, 120000, 3000, 2000, 1500, 1000, 800});
            s.populations.add(new double[] {0.3, 150000, 200000, 90000, 20000, 6000, 3000, 1500});
        }
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(s.bind, s.tcpPort));
        new Thread(s::discovery, "discovery").start();
        new Thread(s::cs1, "cs1").start();
        new Thread(s::stdin, "stdin").start();
        System.out.println("sorter stand-in: TCP " + s.bind + ":" + s.tcpPort + ", discovery UDP 1436, CS1 UDP " + s.cs1Port);
        while (true) {
            try (Socket client = server.accept()) {
                s.serve(client);
            } catch (IOException e) {
                System.out.println("link closed: " + e);
            }
        }
    }

    synchronized void apply(String[] a) {
        for (int i = 0; i + 1 < a.length; i += 2) {
            String v = a[i + 1];
            switch (a[i]) {
                case "--tcp-port" -> tcpPort = Integer.parseInt(v);
                case "--cs1-port" -> cs1Port = Integer.parseInt(v);
                case "--bind" -> bind = v;
                case "--serial" -> serial = v;
                case "--flavor" -> flavor = v;
                case "--laser2" -> laser2 = Integer.parseInt(v);
                case "--firmware" -> {
                    String[] f = v.split("\\.");
                    for (int k = 0; k < 3; k++) firmware[k] = Short.parseShort(f[k]);
                }
                case "--cartridge" -> cartridge = v;
                case "--n1" -> n1Present = Boolean.parseBoolean(v);
                case "--rate" -> rate = Double.parseDouble(v);
                case "--population" -> {
                    String[] p = v.split("[:,]");
                    populations.add(Arrays.stream(p).mapToDouble(Double::parseDouble).toArray());
                }
                case "--best-delay" -> {
                    bestDelayA = Double.parseDouble(v.split(",")[0]);
                    bestDelayC = Double.parseDouble(v.split(",")[1]);
                }
                case "--servo-speed" -> servoSpeed = Double.parseDouble(v);
                case "--backlash" -> backlash = Double.parseDouble(v);
                case "--camera-fps" -> cameraFps = Double.parseDouble(v);
                case "--chip" -> chip = Arrays.stream(v.split(",")).mapToDouble(Double::parseDouble).toArray();
                case "--offsets-every-ms" -> offsetsEveryMs = Long.parseLong(v);
                case "--status-every-ms" -> statusEveryMs = Long.parseLong(v);
                case "--osv-lag-ms" -> {
                    osvLagA = Long.parseLong(v.split(",")[0]);
                    osvLagC = Long.parseLong(v.split(",")[1]);
                }
                case "--seed" -> rnd = new Random(Long.parseLong(v));
                case "--no-answer" -> noAnswer.addAll(Arrays.asList(v.split(",")));
                case "--leak" -> leak = Boolean.parseBoolean(v);
                case "--clog" -> {
                    clogChannel = "ABC".indexOf(v.charAt(0));
                    clogShare = Double.parseDouble(v.substring(2));
                }
                case "--drop-link-after" -> {
                    dropLinkAfter = Double.parseDouble(v);
                    if (socket != null) scheduleDrop();
                }
                case "--error" -> {
                    error = v;
                    guarded(this::sendError);
                }
                default -> throw new IllegalArgumentException("unknown option " + a[i]);
            }
        }
    }

    void stdin() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    apply(line.trim().split("\\s+"));
                    System.out.println("applied: " + line);
                } catch (RuntimeException e) {
                    System.out.println("not applied: " + e);
                }
            }
        } catch (IOException e) {
            // no stdin: nothing more to apply
        }
    }

    boolean gen2() {
        return !flavor.contains("Original");
    }

    // ================================ discovery (UDP 1436) ================================

    void discovery() {
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(bind, 1436))) {
            byte[] buf = new byte[64];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (noAnswer.contains("discovery")) continue;
                byte[] reply = String.format("<Weldezo SerialNumber=\"%s\" Port=\"%d\" Flavor=\"%s\" Laser2=\"%d\"/></Weldezo>",
                        serial, tcpPort, flavor, laser2).getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), 1438));
            }
        } catch (IOException e) {
            System.out.println("discovery stopped: " + e);
        }
    }

    // ================================ TCP link ================================

    void serve(Socket client) throws IOException {
        System.out.println("connected: " + client.getRemoteSocketAddress());
        DataInputStream in = new DataInputStream(client.getInputStream());
        List<ScheduledFuture<?>> tasks = new ArrayList<>();
        synchronized (this) {
            socket = client;
            out = new DataOutputStream(client.getOutputStream());
            tasks.add(timer.scheduleAtFixedRate(() -> guarded(this::status), statusEveryMs, statusEveryMs, TimeUnit.MILLISECONDS));
            tasks.add(timer.scheduleAtFixedRate(() -> guarded(this::events), 100, 100, TimeUnit.MILLISECONDS));
            if (offsetsEveryMs > 0)
                tasks.add(timer.scheduleAtFixedRate(() -> guarded(this::offsets), offsetsEveryMs, offsetsEveryMs, TimeUnit.MILLISECONDS));
            if (dropLinkAfter >= 0) scheduleDrop();
            if (error != null) tasks.add(timer.schedule(() -> guarded(this::sendError), 1, TimeUnit.SECONDS));
        }
        try {
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                synchronized (this) {
                    handle(body);
                }
            }
        } finally {
            synchronized (this) {
                tasks.forEach(t -> t.cancel(false));
                if (frames != null) frames.cancel(false);
                socket = null;
            }
        }
    }

    void guarded(IoTask task) {
        try {
            synchronized (this) {
                if (socket != null) task.run();
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("send failed: " + e);
        }
    }

    interface IoTask {
        void run() throws IOException;
    }

    void scheduleDrop() {
        Socket s = socket;
        long ms = (long) (dropLinkAfter * 1000);
        dropLinkAfter = -1;
        timer.schedule(() -> {
            try {
                System.out.println("dropping the link");
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    void send(ByteBuffer b) throws IOException {
        out.writeInt(b.position());
        out.write(b.array(), 0, b.position());
        out.flush();
    }

    static ByteBuffer frame(int type, int size) {
        return ByteBuffer.allocate(size).put((byte) 0).put((byte) type);
    }

    void handle(byte[] m) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(m);
        switch (m[1]) {
            case 0x00 -> { if (!noAnswer.contains("version")) version(); }
            case 0x01 -> settings(b);
            case 0x02 -> {
                int p = b.getInt(2);
                push = gates(b, 6, p);
                pull = gates(b, 10 + p * Gate.SIZE, b.getInt(6 + p * Gate.SIZE));
                System.out.println("gates: " + pull.size() + " pull (A), " + push.size() + " push (C)");
            }
            case 0x03 -> servo(m);
            case 0x04 -> {
                if (m[2] == 1) sampleRunning = m[7] == 1 && b.getFloat(3) != 0;
                System.out.println("pump " + m[2] + " steps " + b.getFloat(3) + (m[7] == 1 ? " run" : " stop") + (m[8] == 1 ? " cw" : ""));
            }
            case 0x05 -> { if (!noAnswer.contains("offsets")) offsets(); }
            case 0x08 -> camera(b);
            case 0x09 -> n1(b);
            case 0x0A -> singleCell(b.getShort(2), m[4]);
            case 0x0B -> {
                if (m[2] >= 1 && m[2] <= 4) lasers[m[2]] = m[5] == 1;
                System.out.println("laser " + m[2] + (m[5] == 1 ? " on" : " off"));
            }
            case 0x0C -> rfid(m[2]);
            case 0x0D -> {
                if (m[4] == 1) valve = m[5] == 1;
                if (m[4] == 2) epi = m[5] == 1;
                if (m[4] == 3) pogo = m[5] == 1;
                System.out.println("gpio " + m[4] + (m[5] == 1 ? " on" : " off"));
            }
            case 0x07 -> compensation(b);
            default -> { }
        }
    }

    void version() throws IOException {
        byte[] sn = serial.getBytes(StandardCharsets.US_ASCII), mac = "02:00:00:00:00:01".getBytes(), cam = "CAM-SIM".getBytes();
        ByteBuffer b = frame(0x00, 2 + 4 + 4 + sn.length + 1 + 4 + mac.length + 4 + cam.length + 2);
        b.putShort(firmware[0]).putShort(firmware[1]).putInt(sn.length).put(sn).put((byte) 1)
                .putInt(mac.length).put(mac).putInt(cam.length).put(cam).putShort(firmware[2]);
        send(b);
    }

    void settings(ByteBuffer b) {
        gen1Laser = b.get(2) == 1;
        if (!gen2()) pogo = b.get(3) == 1;
        detection = b.get(4) == 1;
        delayA = b.getFloat(66);
        delayC = b.getFloat(70);
        minSortInterval = b.getFloat(82);
        highPurity = b.get(86) == 1;
        for (int k = 0; k < 3; k++) osvPeak[k] = b.getFloat(111 + 4 * k);
        System.out.println("settings detection " + detection + ", trigger " + b.get(5) + " above " + b.getInt(6) + ", delays " + delayA + "," + delayC
                + " osv peaks " + Arrays.toString(osvPeak) + " offset0 " + b.getFloat(91));
        if (gen2()) { // laser 1 channels at even, laser 2 at odd DC-offset indexes
            for (int k = 0; k < 5; k++) offsets[2 * k] = b.getFloat(91 + 4 * k);
            offsets[10] = b.getFloat(143);
            offsets[12] = b.getFloat(147);
            for (int k = 0; k < 7; k++) offsets[2 * k + 1] = b.getFloat(151 + 4 * k);
        } else {
            for (int k = 0; k < 5; k++) offsets[k] = b.getFloat(91 + 4 * k);
        }
    }

    boolean laserOn() {
        return gen2() ? lasers[1] || lasers[2] || lasers[3] || lasers[4] : gen1Laser;
    }

    void status() throws IOException {
        if (laserOn() || sampleRunning) { // optical noise on the OSV detectors, 3 a minute at the 0.035 V peak threshold; fewer as it rises
            long[] noise = new long[3];
            for (int k = 0; k < 3; k++)
                noise[k] = rnd.nextDouble() < statusEveryMs / 1000.0 * 0.05 * Math.exp(-(osvPeak[k] - 0.035) / 0.01) ? 1 : 0;
            osvA += noise[0];
            osvB += noise[1];
            osvC += noise[2];
        }
        while (!osvArriving.isEmpty() && osvArriving.peek()[0] <= System.currentTimeMillis()) {
            long channel = osvArriving.poll()[1];
            if (channel == 0) osvA++; else if (channel == 1) osvB++; else osvC++;
        }
        ByteBuffer b = frame(0x01, 119);
        byte n1 = (byte) (n1Present ? 1 : 0);
        b.put(new byte[] {(byte) (laserOn() ? 1 : 0), 1, (byte) (pogo ? 1 : 0), n1, n1, 1, 1, 1, 1, 1, (byte) (leak ? 0 : 1), 1});
        b.putInt((int) impA).putInt((int) impB).putInt((int) impC).putInt((int) trigA).putInt((int) aborted).putInt((int) trigC);
        b.position(58);
        b.put((byte) (finished ? 1 : 0));
        finished = false; // the program polls [58] right after its next command, so it must read 0 again by then
        for (int k = 0; k < 3; k++) b.putDouble(sampleRunning ? 0.4 + 0.02 * rnd.nextGaussian() : 0.01);
        b.putInt((int) osvA).putInt((int) osvB).putInt((int) osvC);
        for (int k = 0; k < 3; k++) b.putDouble(sampleRunning ? 0.12 + 0.01 * rnd.nextGaussian() : 0.005);
        send(b);
    }

    /** DC level of each channel: a baseline, light while a laser is on, minus the offset sent. */
    void offsets() throws IOException {
        int n = gen2() ? 14 : 5;
        ByteBuffer b = frame(0x04, 10 + n * 24).putInt(gen2() ? n : 15).putInt(0);
        for (int k = 0; k < n; k++) {
            double avg = 200 + 37 * k + (laserOn() ? 2500 : 0) - offsets[k] + 3 * rnd.nextGaussian();
            b.putDouble(avg - 25 - 5 * rnd.nextDouble()).putDouble(avg).putDouble(avg + 25 + 5 * rnd.nextDouble());
        }
        send(b);
    }

    void sendError() throws IOException {
        String[] e = error.split(":", 2);
        byte[] text = e[1].getBytes(StandardCharsets.US_ASCII);
        send(frame(0x05, 11 + text.length).put((byte) 2).putInt(Integer.parseInt(e[0])).putInt(text.length).put(text));
    }

    // ================================ events, gates, sorting ================================

    record Gate(int a1, int s1, int e1, boolean log1, int a2, int s2, int e2, boolean log2, byte[] bitmap) {
        static final int SIZE = 1 + 4 + 4 + 1 + 1 + 4 + 4 + 1 + 8 + 256 * 256;

        boolean contains(int[] v) {
            int x = bin(v[a1], s1, e1, log1), y = bin(v[a2], s2, e2, log2);
            return x >= 0 && y >= 0 && bitmap[y * 256 + x] == 1; // SendGate lays the bitmap out row (y) by row
        }

        static int bin(double value, double start, double stop, boolean log) {
            double f = log ? (Math.log10(Math.max(value, 1)) - Math.log10(Math.max(start, 1))) / (Math.log10(stop) - Math.log10(Math.max(start, 1)))
                    : (value - start) / (stop - start);
            int i = (int) Math.floor(f * 256);
            return i < 0 || i > 255 ? -1 : i;
        }
    }

    List<Gate> gates(ByteBuffer b, int at, int count) {
        List<Gate> list = new ArrayList<>();
        for (int g = 0; g < count; g++, at += Gate.SIZE) {
            byte[] bitmap = Arrays.copyOfRange(b.array(), at + 28, at + Gate.SIZE);
            list.add(new Gate(axis(b.get(at)), b.getInt(at + 1), b.getInt(at + 5), b.get(at + 9) == 1,
                    axis(b.get(at + 10)), b.getInt(at + 11), b.getInt(at + 15), b.get(at + 19) == 1, bitmap));
        }
        return list;
    }

    /** Gen2 gates name the event value index; Gen1 gates the 1-based index of BSC-H..FSC-A, Time. */
    int axis(byte a) {
        int[] gen1 = {0, 2, 3, 10, 11, 14, 15, 18, 19, 6, 7, 1};
        return gen2() ? a & 0xFF : gen1[Math.min(a & 0xFF, 11)];
    }

    /** One event in the Gen2 value order: width, time, BSC/FSC/FL1..FL5 height+area for laser 1 and 2, determination, cell id. */
    int[] event() {
        double pick = rnd.nextDouble() * populations.stream().mapToDouble(p -> p[0]).sum();
        double[] pop = populations.get(0);
        for (double[] p : populations) {
            pop = p;
            if ((pick -= p[0]) < 0) break;
        }
        int[] v = new int[32];
        int width = 20 + rnd.nextInt(20);
        clockUs += (long) (1e6 / Math.max(rate, 1) * -Math.log(1 - rnd.nextDouble()));
        v[0] = width;
        v[1] = (int) clockUs;
        int[] heightIndex = {2, 6, 10, 14, 18, 22, 26}; // BSC, FSC, FL1..FL5 of laser 1
        // with the servos inside the centre channel (walls 0.05 mm either side of it), the spread
        // grows with the X distance from its middle
        double dx = servos[1].stage() - (chip[0] + 0.306), spread = 0.15 * (1 + (Math.abs(dx) < 0.05 ? dx * dx / 1e-4 : 0));
        for (int k = 0; k < 7; k++) {
            double h = Math.min(pop[1 + k] * Math.exp(spread * rnd.nextGaussian()), (1 << 24) - 1);
            double h2 = laser2 != 0 ? h * 0.3 : 50 + 20 * rnd.nextDouble();
            v[heightIndex[k]] = (int) h;
            v[heightIndex[k] + 1] = (int) Math.min(h * width * 0.7, (1 << 24) - 1);
            v[heightIndex[k] + 2] = (int) h2;
            v[heightIndex[k] + 3] = (int) Math.min(h2 * width * 0.7, (1 << 24) - 1);
        }
        return v;
    }

    static boolean inAny(List<Gate> gates, int[] v) {
        return gates.stream().anyMatch(g -> g.contains(v));
    }

    /** Gen2 matrix row k stands for the height FL(k/2+1)-H-L(k%2+1), event value 10 + 2k. */
    void compensation(ByteBuffer b) {
        if (!gen2() || b.getInt(2) != 10) return;
        comp = new double[10][10];
        StringBuilder terms = new StringBuilder();
        for (int j = 0; j < 10; j++)
            for (int i = 0; i < 10; i++) {
                comp[j][i] = b.getDouble(10 + 8 * (10 * j + i));
                if (i != j && Math.abs(comp[j][i]) >= 0.0005) terms.append(String.format(Locale.ROOT, " %s %+.3f x %s;", channel(j), comp[j][i], channel(i)));
            }
        System.out.println("compensation:" + (terms.length() == 0 ? " none" : terms));
    }

    static String channel(int k) {
        return "FL" + (k / 2 + 1) + "-H-L" + (k % 2 + 1);
    }

    /** The event values the gates see: heights compensated by the last matrix sent. */
    int[] gated(int[] v) {
        if (comp == null) return v;
        int[] c = v.clone();
        for (int j = 0; j < 10; j++) {
            double sum = 0;
            for (int i = 0; i < 10; i++) sum += comp[j][i] * v[10 + 2 * i];
            c[10 + 2 * j] = (int) Math.max(0, sum);
        }
        return c;
    }

    void events() throws IOException {
        if (!detection || !sampleRunning) return;
        List<int[]> batch = new ArrayList<>();
        long end = clockUs + 100_000;
        while (clockUs < end) {
            int[] v = event(), g = gated(v);
            boolean toA, toC;
            if (pendingCells > 0) { // single-cell command: only the asked channel, only its own gates
                List<Gate> own = pendingDir == 0 ? pull : push;
                toA = pendingDir == 0 && (own.isEmpty() || inAny(own, g));
                toC = pendingDir == 1 && (own.isEmpty() || inAny(own, g));
            } else {
                toA = !singleCellMode && inAny(pull, g);
                toC = !singleCellMode && !toA && inAny(push, g);
            }
            if (toA || toC) {
                if (clockUs - lastSortUs < minSortInterval) {
                    aborted++;
                    toA = toC = false; // not sorted: it leaves through channel B
                } else {
                    lastSortUs = clockUs;
                    v[30] = toA ? 1 : 6;
                    double delay = toA ? delayA : delayC, best = toA ? bestDelayA : bestDelayC;
                    boolean hit = rnd.nextDouble() < Math.exp(-Math.pow((delay - best) / 25, 4));
                    if (toA) { trigA++; if (hit) impA++; }
                    else { trigC++; if (hit) impC++; }
                    if (!hit) impB++;
                    osvArriving.add(new long[] {System.currentTimeMillis() + (toA ? osvLagA : osvLagC), hit ? (toA ? 0 : 2) : 1});
                    if (pendingCells > 0 && --pendingCells == 0) finished = true;
                }
            }
            if (!toA && !toC) // OSV B counts the stream leaving through channel B, less the share a clog sends past another detector
                osvArriving.add(new long[] {System.currentTimeMillis(), clogChannel >= 0 && rnd.nextDouble() < clogShare ? clogChannel : 1});
            v[31] = singleCellMode ? ++cellId : 0;
            batch.add(v);
        }
        if (batch.isEmpty()) return;
        if (gen2()) {
            int m = singleCellMode ? 32 : 31;
            ByteBuffer b = frame(0x02, 10 + batch.size() * m * 4).putInt(batch.size()).putInt(m);
            for (int[] v : batch) for (int k = 0; k < m; k++) b.putInt(v[k]);
            send(b);
        } else { // det i16, width i16, BSC-H, BSC-A, FL1-H, FL1-A, FL2-H, FL2-A, FL3-H, FL3-A, FSC-H, FSC-A, time
            ByteBuffer b = frame(0x02, 10 + batch.size() * 48).putInt(batch.size()).putInt(13);
            for (int[] v : batch) {
                b.putShort((short) v[30]).putShort((short) v[0]);
                for (int k : new int[] {2, 3, 10, 11, 14, 15, 18, 19, 6, 7, 1}) b.putInt(v[k]);
            }
            send(b);
        }
    }

    void singleCell(short count, byte dir) {
        System.out.println("single-cell command: " + count + " to " + (dir == 0 ? "A" : dir == 1 ? "C" : "both"));
        if (dir == 2) { // (0, BOTH) enters single-cell mode, (-1, BOTH) leaves it
            singleCellMode = count >= 0;
            pendingCells = 0;
            finished = true;
        } else if (count > 0) {
            singleCellMode = true;
            pendingCells = count;
            pendingDir = dir;
            finished = false;
        }
    }

    // ================================ chip-alignment servos ================================

    static double servoSpeed = 5, backlash;

    /**
     * One axis, 0..25 mm, --servo-speed mm/s; a move runs from `from` at t0 to `to` at t1. The
     * stage follows the motor with --backlash mm of play: it sits that far above the motor after
     * moves down, and a reversal first takes up the play.
     */
    static final class Servo {
        double from, to, stageFrom;
        long t0, t1;
        short homes;
        byte endEvent;
        boolean lastPositive;

        Servo(double pos) {
            from = to = stageFrom = pos;
        }

        double stage() {
            double m = pos();
            return Math.min(Math.max(stageFrom, m), m + backlash);
        }

        double pos() {
            long now = System.currentTimeMillis();
            return now >= t1 ? to : from + (to - from) * (now - t0) / (double) (t1 - t0);
        }

        void move(double target, byte event) {
            stageFrom = stage();
            from = pos();
            to = Math.max(0, Math.min(25, target));
            lastPositive = to >= from;
            t0 = System.currentTimeMillis();
            t1 = t0 + 100 + (long) (Math.abs(to - from) / servoSpeed * 1000);
            endEvent = event;
        }
    }

    void servo(byte[] m) throws IOException {
        if (m[2] < 1 || m[2] > 3) return;
        Servo s = servos[m[2]];
        float mm = m.length >= 8 ? ByteBuffer.wrap(m).getFloat(4) : 0;
        if (m[3] >= 1 && m[3] <= 4)
            System.out.println("servo " + m[2] + " " + new String[] {"", "absolute", "relative", "home", "reverse-home"}[m[3]] + (m[3] <= 2 ? " " + mm : ""));
        // a move ends with event 1 (MoveEnd) on Gen1, which the Gen2 program reads as an error
        byte moveEnd = (byte) (gen2() ? 0 : 1);
        switch (m[3]) {
            case 1 -> s.move(mm, moveEnd);
            case 2 -> s.move(s.pos() + mm, moveEnd);
            case 3 -> { s.move(0, (byte) 2); s.homes++; }
            case 4 -> s.move(25, (byte) 2);
            default -> servoStatus(m[2]); // REQUEST
        }
        // Gen1 waits for the status the motion controller sends by itself when a move ends
        if (!gen2() && m[3] >= 1 && m[3] <= 4)
            timer.schedule(() -> guarded(() -> servoStatus(m[2])), s.t1 - System.currentTimeMillis() + 1, TimeUnit.MILLISECONDS);
    }

    void servoStatus(byte axis) throws IOException {
        if (noAnswer.contains("servo")) return;
        Servo s = servos[axis];
        double pos = s.pos();
        boolean moving = System.currentTimeMillis() < s.t1;
        send(frame(0x03, 18).put(axis).putDouble(pos).put((byte) (pos <= 0 ? 1 : 0)).put((byte) (pos >= 25 ? 1 : 0))
                .put(moving ? 0 : s.endEvent).putShort(s.homes).put((byte) (s.lastPositive ? 1 : 0)).put((byte) (moving ? 1 : 0)));
    }

    // ================================ camera ================================

    void camera(ByteBuffer b) throws IOException {
        short cmd = b.getShort(2);
        if (noAnswer.contains("camera")) return;
        if (cmd == 0) exposure = b.getDouble(4);
        else if (cmd == 1) {
            double fps = b.getDouble(4) > 0 && cameraFps > 0 ? cameraFps : b.getDouble(4);
            if (frames != null) frames.cancel(false);
            frames = fps > 0 ? timer.scheduleAtFixedRate(() -> {
                byte[] jpeg = image(); // drawn outside the lock, so servo answers are not held up
                guarded(() -> sendImage(jpeg));
            }, 0, (long) (1000 / fps), TimeUnit.MILLISECONDS) : null;
        } else if (cmd == 2) { // firmware 2.16 answers with the exposure at [27]
            boolean v216 = firmware[0] == 2 && firmware[1] == 16;
            send(frame(0x07, v216 ? 35 : 12).putShort((short) 2).position(v216 ? 27 : 4).putDouble(exposure < 0 ? 1000 : exposure));
        }
        else if (cmd == 3) sendImage(image());
    }

    void sendImage(byte[] jpeg) throws IOException {
        send(frame(0x06, 10 + jpeg.length).putInt(480).putInt(640).put(jpeg));
    }

    /**
     * mm per pixel of the Gen2 640 x 480 camera frame (the program scales it to 1280 x 960, half
     * these); the Gen1 frame spans 0.4 x 0.3024 mm.
     */
    static final double MM_PER_PX_X = 0.00071875, MM_PER_PX_Y = 0.00070833;

    /**
     * 640 x 480 grey JPEG of the chip under the camera, placed by the servo positions: the XY
     * marker (a filled rectangle, 0.11 x 0.12 mm) at the chip's (x, y), vertical walls 0.2 mm either side
     * of it and the centre channel's walls (+0.306 +- 0.05 mm, the offset the alignment moves
     * from the marker), blurred by the focus error |z - chip z|. Gen1 (COC) draws instead the centre
     * channel's walls 0.1 mm either side of it (+0.206, +0.406): dark 0.01 mm cores shading off to
     * 0.04 mm from their middle (the program reads the junction also 0.02 mm beside a wall's
     * middle), reaching from above down to the sorting junction 0.54 mm below the marker (+y).
     * With the epi LED on the chip's
     * features glow on a black field; else (pogo LED) they are dark on a bright field. Brightness
     * follows the exposure (1000 = 1 ms; auto = 1000).
     */
    byte[] image() {
        int w = 640, h = 480;
        double pxX = gen2() ? MM_PER_PX_X : 0.4 / w, pxY = gen2() ? MM_PER_PX_Y : 0.3024 / h;
        double cx = w / 2 + (chip[0] - servos[1].stage()) / pxX, cy = h / 2 + (chip[1] - servos[2].stage()) / pxY;
        double radius = 1 + 200 * Math.abs(chip[2] - servos[3].stage());
        double gain = (exposure < 0 ? 1000 : exposure) / 1000;
        double half = 0.055 / pxX, halfY = 0.06 / pxY;
        double[] walls = new double[w], wallsY = new double[h], squareX = new double[w], squareY = new double[h];
        for (int x = 0; x < w; x++) {
            for (double at : gen2() ? new double[] {-0.2, 0.2, 0.256, 0.356} : new double[] {0.206, 0.406}) {
                double d = Math.abs(x - (cx + at / pxX));
                walls[x] = Math.max(walls[x], gen2() ? (d <= 5 ? 1 : 0) : d * pxX <= 0.005 ? 1 : Math.max(0, 0.8 * (0.04 - d * pxX) / 0.035));
            }
            squareX[x] = Math.abs(x - cx) <= half ? 1 : 0;
        }
        for (int y = 0; y < h; y++) {
            squareY[y] = Math.abs(y - cy) <= halfY ? 1 : 0;
            wallsY[y] = gen2() || y < cy + 0.54 / pxY ? 1 : 0;
        }
        walls = blur(walls, radius);
        wallsY = blur(wallsY, radius);
        squareX = blur(squareX, radius);
        squareY = blur(squareY, radius);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] px = ((java.awt.image.DataBufferByte) img.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double f = Math.min(1, walls[x] * wallsY[y] + squareX[x] * squareY[y]);
                double v = epi ? (f < 0.01 ? 0 : 250 * gain * f * (1 + 0.02 * rnd.nextGaussian()))
                        : 200 * gain * (pogo ? 1 : 0.3) * (1 - 0.8 * f) + 3 * rnd.nextGaussian();
                px[y * w + x] = (byte) Math.max(0, Math.min(255, (int) v));
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // near lossless: a camera frame has no 8 x 8 block pattern, which the focus scores would read as detail
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam quality = writer.getDefaultWriteParam();
        quality.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        quality.setCompressionQuality(0.95f);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(jpeg)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(img, null, null), quality);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        writer.dispose();
        return jpeg.toByteArray();
    }

    /**
     * The profile as a defocused lens shows it: each point spread over a disc of the given radius
     * (pixels), whose line profile is sqrt(radius^2 - i^2). (A Gaussian's spectrum dies off so fast
     * that a focus score sees only noise more than ~10 um from focus; a real lens's does not.)
     */
    static double[] blur(double[] profile, double radius) {
        int r = (int) Math.ceil(radius);
        double[] k = new double[2 * r + 1], out = new double[profile.length];
        double sum = 0;
        for (int i = -r; i <= r; i++) sum += k[i + r] = Math.sqrt(Math.max(0, radius * radius - i * i));
        for (int x = 0; x < profile.length; x++) {
            double v = 0;
            for (int i = -r; i <= r; i++) v += k[i + r] * profile[Math.max(0, Math.min(profile.length - 1, x + i))];
            out[x] = v / sum;
        }
        return out;
    }

    // ================================ N1 plate dispenser ================================

    /** One N1 axis in steps; a move runs at the speed of its last SETTINGS (full steps a second). */
    static final class N1Axis {
        int from, to, speed = 2000;
        long t0, t1;

        int steps() {
            long now = System.currentTimeMillis();
            return now >= t1 ? to : (int) (from + (to - from) * (now - t0) / (double) (t1 - t0));
        }

        void move(int target) {
            from = steps();
            to = target;
            t0 = System.currentTimeMillis();
            t1 = t0 + 50 + Math.abs(to - from) * 1000L / Math.max(speed, 1);
        }
    }

    void n1(ByteBuffer b) throws IOException {
        int cmd = b.get(2), servo = b.get(3);
        N1Axis axis = servo >= 1 && servo <= 3 ? n1[servo] : null;
        if (!n1Present && cmd != 0 && cmd != 5) return;
        switch (cmd) {
            case 0 -> { // GET_STATUS
                if (noAnswer.contains("n1")) return;
                long now = System.currentTimeMillis();
                boolean ready = n1Present && Arrays.stream(n1, 1, 4).allMatch(a -> now >= a.t1);
                send(frame(0x08, 17).put((byte) 0).put((byte) (n1Present ? 0 : 1)).put((byte) (ready ? 1 : 0))
                        .putInt(n1[1].steps()).putInt(n1[2].steps()).putInt(n1[3].steps()));
            }
            case 1 -> { if (axis != null) axis.speed = b.getShort(5); }
            case 2 -> { if (axis != null) axis.move(0); }
            case 3 -> { if (axis != null) axis.move(b.getInt(4)); }
            case 4 -> { if (axis != null) axis.move(axis.steps() + b.getInt(4)); }
            case 5 -> { // GET_BYTES: the spec last stored, error 1 when there is no N1
                if (noAnswer.contains("n1")) return;
                if (!n1Present) send(frame(0x09, 4).put((byte) 5).put((byte) 1));
                else send(frame(0x09, 4 + n1Spec.length).put((byte) 5).put((byte) 0).put(n1Spec));
            }
            case 6 -> n1Spec = Arrays.copyOfRange(b.array(), 4, 4 + 4 + 2 + 16);
            default -> { }
        }
    }

    // ================================ RFID reader ================================

    void rfid(byte cmd) throws IOException {
        if (noAnswer.contains("rfid")) return;
        String text;
        if (cmd == 2) text = "{\"ErrID\":0}";
        else if (cartridge == null) text = "{\"ErrID\":1}";
        else text = "{\"Cmd\":" + cmd + "}\n{\"ErrID\":0,\"MB\":[[0,2,\"" + tagHex(cartridge) + "\"]]}";
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        send(frame(0x0B, 2 + t.length).put(t));
    }

    /**
     * Tag memory holding a 23-digit UDI as rfid.LabelConverter23 reads it: hex digits 8..28 are
     * the number, whose last 4-digit word has its leading zeros dropped before it is read.
     */
    static String tagHex(String udi) {
        String h = new BigInteger(udi).toString(16).toUpperCase(Locale.ROOT);
        for (int k = 4; k >= 1; k--) {
            if (h.charAt(h.length() - k) != '0' && h.length() - k <= 16) {
                String head = "0".repeat(16 - (h.length() - k)) + h.substring(0, h.length() - k);
                String tail = "0".repeat(4 - k) + h.substring(h.length() - k);
                return "E2801105" + head + tail + "0000";
            }
        }
        throw new IllegalArgumentException("UDI " + udi + " does not fit a tag");
    }

    // ================================ CS1 chiller/stirrer (UDP text) ================================

    static final double AMBIENT = 22.0;
    double sample = AMBIENT, sheath = AMBIENT, setPoint = 4, duty, kp = 1, ki = 0.1, kd = 0, kout = 1, eim;
    boolean feedback;
    int stirSpeed, stepMode = 1;
    String cs1Serial = "00001";
    long lastUpdate = System.currentTimeMillis();

    void cs1() {
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(bind, cs1Port))) {
            byte[] buf = new byte[512];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (noAnswer.contains("cs1")) continue;
                byte[] reply = cs1Answer(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim())
                        .getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            }
        } catch (IOException e) {
            System.out.println("CS1 stopped: " + e);
        }
    }

    /** Sample thermistor follows the chiller with a 20 s time constant, sheath with 40 s. */
    synchronized String cs1Answer(String command) {
        long now = System.currentTimeMillis();
        double dt = (now - lastUpdate) / 1000.0;
        lastUpdate = now;
        if (feedback) { // PI loop on the sample thermistor
            eim = Math.max(-100, Math.min(100, eim + (sample - setPoint) * dt));
            duty = Math.max(0, Math.min(100, kout * (kp * 10 * (sample - setPoint) + ki * eim)));
        }
        double target = AMBIENT - 0.2 * duty;
        sample += (target - sample) * (1 - Math.exp(-dt / 20));
        sheath += (target - sheath) * (1 - Math.exp(-dt / 40));
        String[] c = command.split("\\s+", 2);
        if (c[0].endsWith(":START")) return "OK"; // power-on defaults: nothing changes now
        String key = c[0];
        String arg = c.length > 1 ? c[1].trim() : "";
        try {
            switch (key) {
                case "*IDN?" -> { return "STANDIN,CS1, S" + cs1Serial + ", 1.0"; }
                case "READ:TEMP" -> { return fmt(arg.startsWith("1") ? sample : sheath); }
                case "CHILL:DUTY?" -> { return String.valueOf(Math.round(duty)); }
                case "CHILL:SETP?" -> { return fmt(setPoint); }
                case "CHILL:FEEDBACK?" -> { return feedback ? "1" : "0"; }
                case "CHILL:PID:KP?" -> { return fmt(kp); }
                case "CHILL:PID:KI?" -> { return fmt(ki); }
                case "CHILL:PID:KD?" -> { return fmt(kd); }
                case "CHILL:PID:KOUT?" -> { return fmt(kout); }
                case "CHILL:PID:EIM?" -> { return fmt(eim); }
                case "STIR:SPEED?" -> { return String.valueOf(stirSpeed); }
                case "STIR:STEPMODE?" -> { return String.valueOf(stepMode); }
                case "CHILL:DUTY" -> duty = Integer.parseInt(arg);
                case "CHILL:SETP" -> setPoint = Double.parseDouble(arg);
                case "CHILL:FEEDBACK" -> { feedback = arg.equals("1"); eim = 0; }
                case "CHILL:PID:KP" -> kp = Double.parseDouble(arg);
                case "CHILL:PID:KI" -> ki = Double.parseDouble(arg);
                case "CHILL:PID:KD" -> kd = Double.parseDouble(arg);
                case "CHILL:PID:KOUT" -> kout = Double.parseDouble(arg);
                case "CHILL:PID:EIM" -> eim = Double.parseDouble(arg);
                case "STIR:SPEED" -> stirSpeed = Integer.parseInt(arg);
                case "STIR:STEPMODE" -> stepMode = Integer.parseInt(arg);
                case "CONF:SERIALNUMBER" -> cs1Serial = arg;
                default -> { return "BAD COMMAND " + command; }
            }
            return "OK";
        } catch (RuntimeException e) {
            return "BAD ARGUMENT " + command;
        }
    }

    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
