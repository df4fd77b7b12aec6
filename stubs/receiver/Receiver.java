import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the receiver program that runs on another computer: it serves one phone at a time
 * over UDP and writes the audio that arrives from that phone to a WAV file.
 * Run: java Receiver.java NAME [CONTROL_PORT [AUDIO_PORT [WAV_FILE]]]
 */
public class Receiver {

    static InetAddress phone;
    static long lastHeard;
    static long audioBytes;

    public static void main(String[] args) throws Exception {
        String name = args[0];
        int controlPort = args.length > 1 ? Integer.parseInt(args[1]) : 8888;
        int audioPort = args.length > 2 ? Integer.parseInt(args[2]) : 9999;
        RandomAccessFile wav = new RandomAccessFile(args.length > 3 ? args[3] : name + ".wav", "rw");
        wav.setLength(0);
        writeHeader(wav);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> writeHeader(wav)));

        DatagramSocket audio = new DatagramSocket(audioPort);
        Thread audioThread = new Thread(() -> {
            byte[] data = new byte[65536];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    audio.receive(packet);
                    if (!packet.getAddress().equals(phone)) continue;
                    synchronized (wav) {
                        wav.seek(44 + audioBytes);
                        wav.write(data, 0, packet.getLength());
                        audioBytes += packet.getLength();
                    }
                    System.out.println("audio " + audioBytes + " bytes");
                } catch (Exception e) {
                    return;
                }
            }
        });
        audioThread.setDaemon(true);
        audioThread.start();

        DatagramSocket control = new DatagramSocket(controlPort);
        control.setSoTimeout(500);
        System.out.println("listening " + name + " control " + controlPort + " audio " + audioPort);
        byte[] data = new byte[16];
        while (true) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                control.receive(packet);
            } catch (SocketTimeoutException e) {
                packet = null;
            }
            if (phone != null && System.currentTimeMillis() - lastHeard > 5000) {
                System.out.println("free " + phone.getHostAddress());
                phone = null;
            }
            if (packet == null || packet.getLength() < 2) continue;
            InetAddress from = packet.getAddress();
            boolean ours = phone == null || phone.equals(from);
            byte[] reply = null;
            if (data[0] == 1 && data[1] == 1) {
                System.out.println("discovery " + from.getHostAddress());
                reply = ((ours ? "" : "ALREADY_CON#") + name + ":" + audioPort).getBytes();
            } else if (data[0] == 3 && data[1] == 3) {
                System.out.println((ours ? "connect " : "refuse ") + from.getHostAddress());
                if (ours) {
                    phone = from;
                    lastHeard = System.currentTimeMillis();
                }
                reply = ours ? new byte[] {3, 3} : new byte[] {0, 0};
            } else if (data[0] == 2 && data[1] == 2 && from.equals(phone)) {
                lastHeard = System.currentTimeMillis();
                reply = new byte[] {2, 2};
            }
            if (reply != null) control.send(new DatagramPacket(reply, reply.length, from, controlPort));
        }
    }

    /** The RIFF header of 16-bit mono PCM at 44100 Hz, with the sizes of what has arrived. */
    static void writeHeader(RandomAccessFile wav) {
        synchronized (wav) {
            try {
                java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                b.put("RIFF".getBytes()).putInt((int) (36 + audioBytes)).put("WAVEfmt ".getBytes())
                        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) audioBytes);
                wav.seek(0);
                wav.write(b.array());
            } catch (Exception e) {
            }
        }
    }
}
