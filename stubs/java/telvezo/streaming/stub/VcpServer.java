/*
 * Stand-in for the remote "VCP/100" server that telvezo.streaming.VcpConnection connects to; the
 * real server is not to be had. A small working server on the host and port the caller gives
 * (port 0 picks a free one), one thread per stream socket, speaking the protocol as the client
 * classes speak it:
 *   handshake  "VCP/100 <clientId>"  ->  "OK <serverName>"
 *   "AIN PCM <channels> <bits> <rate>"   ->  "OK", then the client's audio frames
 *   "VIN <encoding> <width> <height>"    ->  "OK", then the client's video frames
 *   "AOUT"  ->  "OK PCM <channels> <bits> <rate>" (the client's AIN format), then audio frames
 *   "VOUT"  ->  "OK <encoding> <width> <height>" (the client's VIN format), then video frames
 * Lines end in CRLF; anything else is refused with "ERR ...". A frame is a 16-byte header (length
 * little-endian in bytes 0-3) and the payload. Frames a client sends in are stored per client id and
 * echoed, header and all, to that client's AOUT / VOUT streams.
 */
package telvezo.streaming.stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class VcpServer implements Closeable {
    /** What one client id has sent in so far. */
    public static class Client {
        /** Format of the AIN / VIN command, e.g. "PCM 1 16 8000" or "H264 64 48"; null before it. */
        public volatile String audioFormat, videoFormat;
        /** Payloads received, in order. */
        public final List<byte[]> audio = Collections.synchronizedList(new ArrayList<byte[]>());
        public final List<byte[]> video = Collections.synchronizedList(new ArrayList<byte[]>());
        final BlockingQueue<byte[]> audioEcho = new LinkedBlockingQueue<byte[]>();
        final BlockingQueue<byte[]> videoEcho = new LinkedBlockingQueue<byte[]>();
    }

    private final ServerSocket server;
    private final String name;
    private final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    public VcpServer(String host, int port, String name) throws IOException {
        this.name = name;
        server = new ServerSocket(port, 8, InetAddress.getByName(host));
        Thread accept = new Thread(() -> {
            try {
                for (;;) {
                    Socket socket = server.accept();
                    open.add(socket);
                    new Thread(() -> serve(socket), "vcp-stream").start();
                }
            } catch (IOException e) {
                // Server closed
            }
        }, "vcp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The client of that id, or null if it never completed a handshake. */
    public Client getClient(String clientId) {
        return clients.get(clientId);
    }

    /** Stream sockets the server still holds open. */
    public int getOpenStreams() {
        return open.size();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : open) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();

            String[] hello = readLine(in).split(" ");
            if (hello.length != 2 || !hello[0].equals("VCP/100")) {
                reply(out, "ERR PROTOCOL");
                return;
            }
            Client client = clients.computeIfAbsent(hello[1], id -> new Client());
            reply(out, "OK " + name);

            String command = readLine(in);
            String[] words = command.split(" ");
            if (words[0].equals("AIN") && words.length == 5 && words[1].equals("PCM") && pcm(words)) {
                client.audioFormat = command.substring(4);
                reply(out, "OK");
                receive(in, client.audio, client.audioEcho);
            } else if (words[0].equals("VIN") && words.length == 4 && number(words[2]) > 0 && number(words[3]) > 0) {
                client.videoFormat = command.substring(4);
                reply(out, "OK");
                receive(in, client.video, client.videoEcho);
            } else if (command.equals("AOUT")) {
                reply(out, "OK " + (client.audioFormat != null ? client.audioFormat : "PCM 1 16 8000"));
                send(s, in, out, client.audioEcho);
            } else if (command.equals("VOUT") && client.videoFormat != null) {
                reply(out, "OK " + client.videoFormat);
                send(s, in, out, client.videoEcho);
            } else {
                reply(out, "ERR " + command);
            }
        } catch (IOException | InterruptedException e) {
            // The stream ends
        } finally {
            open.remove(socket);
        }
    }

    private static boolean pcm(String[] words) {
        int channels = number(words[2]), bits = number(words[3]), rate = number(words[4]);
        return (channels == 1 || channels == 2) && (bits == 8 || bits == 16) && rate >= 8000 && rate <= 96000;
    }

    private static int number(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Stores every incoming payload and queues the whole frame for the echo, until EOF. */
    private static void receive(DataInputStream in, List<byte[]> store, BlockingQueue<byte[]> echo) throws IOException {
        byte[] header = new byte[16];
        for (;;) {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return;
            }
            int length = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24;
            if (length < 0 || length > 16 << 20) {
                throw new IOException("bad frame length " + length);
            }
            byte[] frame = new byte[16 + length];
            System.arraycopy(header, 0, frame, 0, 16);
            in.readFully(frame, 16, length);
            store.add(Arrays.copyOfRange(frame, 16, frame.length));
            echo.add(frame);
        }
    }

    /** Writes queued frames on a second thread while this one waits for the client to hang up. */
    private static void send(Socket socket, InputStream in, OutputStream out, BlockingQueue<byte[]> echo) throws IOException, InterruptedException {
        Thread writer = new Thread(() -> {
            try {
                for (;;) {
                    out.write(echo.take());
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // The stream ends
            }
        }, "vcp-out");
        writer.start();
        try {
            while (in.read() >= 0) {
                // The client sends nothing on an out stream
            }
        } finally {
            writer.interrupt();
            socket.close();
            writer.join();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
