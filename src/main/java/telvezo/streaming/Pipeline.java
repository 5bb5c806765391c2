package telvezo.streaming;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedList;

/**
 * One stream of a VcpConnection: its own socket to the server, a pool of queueSize frames of
 * maxFrameSize bytes, the queue between the network thread and the caller or sink, and the worker
 * thread. Commands and replies are text lines; frames are binary and follow on the same socket.
 */
abstract class Pipeline {
    /**
     * Guards pool and queue; takeFrame waits on it.
     */
    final Object lock = new Object();
    /**
     * Free frames.
     */
    final ArrayDeque<Frame> pool = new ArrayDeque<Frame>();
    /**
     * Filled frames, oldest first.
     */
    final LinkedList<Frame> queue = new LinkedList<Frame>();

    private VcpConnection connection;
    private int maxFrameSize;
    private volatile Socket socket;
    private InputStream input;
    private OutputStream output;
    private volatile Thread thread;
    private volatile boolean running = false;
    /**
     * Set by close(); errors that follow, e.g. from the closed socket, are not reported.
     */
    private volatile boolean closed = false;

    Pipeline(VcpConnection vcpConn, int queueSize, int maxFrameSize) {
        this.connection = vcpConn;
        this.maxFrameSize = maxFrameSize;

        for (int i = 0; i < queueSize; i++) {
            // Every frame is allocated up front; obtainFrame allocates more only when pool and
            // queue are both empty.
            pool.push(new Frame(maxFrameSize));
        }
    }

    abstract void negotiate() throws IOException, InterruptedException;

    abstract void onStart() throws IOException;

    abstract Runnable newRunner();

    abstract void stopWorker();

    /**
     * Opens the socket, does the handshake ("VCP/100 clientId" answered by "OK serverName"), which
     * sets the connection's server name, then negotiates the stream. The connection's timeout
     * bounds the connect and each reply until start(). A failure is reported, then thrown.
     */
    void connect(String host, int port, String clientId) throws IOException, InterruptedException {
        String response;

        // Cleared so that errors of a new connect are reported again after an earlier close().
        closed = false;
        try {
            socket = new Socket();
            // A timeout of 0 means no limit, here and in setSoTimeout.
            socket.connect(new InetSocketAddress(host, port), connection.getTimeout());
            // Bounds every readResponse of the handshake and negotiate() until start() lifts it.
            socket.setSoTimeout(connection.getTimeout());
            input = new BufferedInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream());

            sendCommand(connection.getProtocolName() + " " + clientId);
            response = readResponse();
            if (!response.startsWith("OK ")) {
                throw new IOException(response);
            }
            // Drops the "OK " prefix, so "OK srv" yields "srv".
            connection.setServerName(response.substring(3));

            negotiate();
        } catch (IOException e) {
            // Reported only while not closed, then rethrown to the caller.
            reportError(e);
            throw e;
        }
    }

    /**
     * Runs onStart(), then the worker from newRunner(), and returns once it runs, since data is
     * ignored until then. Reads then wait without a timeout: the server sends when it has data.
     */
    void start() throws IOException, InterruptedException {
        // Lifted before the worker starts, so a quiet server does not end its blocking reads with
        // a timeout.
        socket.setSoTimeout(0);
        onStart();

        thread = new Thread(newRunner());
        thread.start();
        // Also stops waiting if the runner ends without setting running, so this never spins
        // forever; polls every 1 ms.
        while (!isRunning() && thread.isAlive()) {
            Thread.sleep(1);
        }
    }

    /**
     * Closes the socket, which ends any blocked read or write, then stops the workers. Safe to call
     * from the stream's own threads and more than once.
     */
    void close() {
        // Set before the socket closes, so the errors the closing causes are not reported.
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        stopWorker();

        Thread worker = thread;
        // Null before start(). A thread joining itself would wait forever, so a close from the
        // worker only interrupts the others.
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    VcpConnection getConnection() {
        return connection;
    }

    /**
     * Number of filled frames waiting in the queue.
     */
    int getQueueSize() {
        synchronized (lock) {
            return queue.size();
        }
    }

    int getMaxFrameSize() {
        return maxFrameSize;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    boolean isRunning() {
        return running;
    }

    boolean isNetwork() {
        return socket != null;
    }

    void reportError(Exception e) {
        VcpConnection.ErrorListener listener = connection.getListener();

        if (!closed && listener != null) {
            listener.onError(e);
        }
    }

    /**
     * Called by the watchdog when one send took too long, just before it closes the stream.
     */
    void handleTimeout() {
        reportError(new NetworkTimeoutException("Timed out network connection at sending data"));
    }

    /**
     * Next filled frame, or null when the queue is empty.
     */
    Frame pollFrame() {
        synchronized (lock) {
            // Oldest first; never blocks.
            return queue.isEmpty() ? null : queue.removeFirst();
        }
    }

    /**
     * Waits for the next filled frame.
     */
    Frame takeFrame() throws InterruptedException {
        for (;;) {
            synchronized (lock) {
                if (!queue.isEmpty()) {
                    return queue.removeFirst();
                }
                // Rechecks every 10 ms even without a notify; only an interrupt ends the wait
                // without a frame.
                lock.wait(10);
            }
        }
    }

    /**
     * A free frame to fill; with none free the oldest queued one is reused, as enqueue does.
     */
    Frame obtainFrame() {
        synchronized (lock) {
            if (!pool.isEmpty()) {
                return pool.pop();
            } else if (!queue.isEmpty()) {
                // Takes the oldest queued frame, so its unread data is dropped and its old length
                // and timestamp remain.
                return queue.removeFirst();
            }
        }
        // Allocated outside the lock; recycling it later makes the pool larger than queueSize.
        return new Frame(maxFrameSize);
    }

    void recycle(Frame frame) {
        synchronized (lock) {
            pool.push(frame);
        }
    }

    void writeBytes(byte[] data, int len) throws IOException {
        output.write(data, 0, len);
    }

    void flush() throws IOException {
        output.flush();
    }

    void readFully(byte[] data, int len) throws IOException {
        int offset = 0;

        while (offset < len) {
            // read may return fewer bytes than asked, so this loops until len bytes arrive; len 0
            // reads nothing.
            int count = input.read(data, offset, len - offset);
            if (count < 0) {
                throw new EOFException("Connection closed by server");
            }
            offset += count;
        }
    }

    /**
     * Sends one command line.
     */
    void sendCommand(String command) throws IOException {
        // Commands end with CR LF.
        byte[] line = (command + "\r\n").getBytes(StandardCharsets.UTF_8);

        writeBytes(line, line.length);
        flush();
    }

    /**
     * Reads one reply line, without its line end.
     */
    String readResponse() throws IOException {
        StringBuilder line = new StringBuilder();

        for (;;) {
            // One byte per char: bytes above 127 become chars 128-255 and are not decoded as
            // UTF-8.
            int c = input.read();
            if (c < 0) {
                throw new EOFException("Connection closed by server");
            } else if (c == '\n') {
                break;
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
