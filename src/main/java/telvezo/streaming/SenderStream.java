package telvezo.streaming;

import java.io.IOException;
import java.net.SocketException;

abstract class SenderStream extends Pipeline {
    /**
     * Counts seconds between signalStart and signalDone; if one send takes longer than sendTimeout
     * seconds, it reports a timeout and closes the stream.
     */
    class Watchdog extends Thread {
        private Object startLock = new Object();
        private Object doneLock = new Object();
        private boolean startSignaled = false;
        private boolean doneSignaled = false;
        private int sendTimeout;

        Watchdog(int sendTimeout) {
            this.sendTimeout = sendTimeout;
        }

        void signalStart() {
            synchronized (startLock) {
                startSignaled = true;
                startLock.notify();
            }
        }

        void signalDone() {
            synchronized (doneLock) {
                doneSignaled = true;
                doneLock.notify();
            }
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // Each flag is reset inside its lock, so a signal that comes after the wait
                    // is kept for the next send.
                    synchronized (startLock) {
                        while (!startSignaled) {
                            startLock.wait();
                        }
                        startSignaled = false;
                    }

                    synchronized (doneLock) {
                        int seconds = 0;

                        while (!doneSignaled) {
                            // Waits in one-second steps, so the timeout has a resolution of about
                            // a second.
                            doneLock.wait(1000);

                            seconds++;
                            if (seconds > sendTimeout) {
                                handleTimeout();
                                close();
                                break;
                            }
                        }
                        doneSignaled = false;
                    }
                }
            } catch (InterruptedException e) {
                // Ignore
            } catch (Exception e) {
                reportError(e);
            }
        }
    }

    /**
     * Sends queued frames as header then payload, bracketed by watchdog signals so a stalled write
     * is detected.
     */
    class SenderLoop implements Runnable {
        @Override
        public void run() {
            try {
                setRunning(true);

                while (!Thread.currentThread().isInterrupted()) {
                    Frame frame = pollFrame();

                    if (frame == null) {
                        try {
                            // Nothing queued; sleep sleepMs before polling again.
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException e) {
                            break;
                        }
                    } else {
                        try {
                            byte[] extra = encodeFrame(frame);
                            watchdog.signalStart();

                            writeBytes(extra, extra.length);
                            writeBytes(frame.getBuffer(), frame.getLength());
                            flush();

                            watchdog.signalDone();
                        } finally {
                            // Frame goes back to the pool even when the write throws.
                            recycle(frame);
                        }
                    }
                }
            } catch (Exception e) {
                // Over a network link a SocketException is reported as a timeout, since the
                // watchdog's close can cause it.
                if (isNetwork() && e instanceof SocketException) {
                    e = new NetworkTimeoutException("Timed out network connection at sending data");
                }

                reportError(e);
                close();
            } finally {
                setRunning(false);
            }
        }
    }

    private Watchdog watchdog;
    private int sleepMs;
    /**
     * Seconds a single send may take before the watchdog closes the stream.
     */
    private int sendTimeout = 30;

    SenderStream(VcpConnection vcpConn, int queueSize, int frameSize, int sleepMs) {
        super(vcpConn, queueSize, frameSize);

        this.sleepMs = sleepMs;
    }

    abstract byte[] encodeFrame(Frame frame);

    @Override
    final void onStart() throws IOException {
        watchdog = new Watchdog(sendTimeout);
        watchdog.start();
    }

    /**
     * Add data to the queue. It will be sent to remote machine with loop.
     * If no free frame is left, the oldest queued frame is reused.
     * Data is ignored while the stream is not running or when it is larger than the maximum frame size.
     * @param data Data to buffer or send
     * @param len Size of the given data in byte
     */
    final public void enqueue(byte[] data, int len) {
        Frame frame;

        // Frames are dropped silently while stopped or when larger than the frame buffers.
        if (!isRunning() || len > getMaxFrameSize()) {
            return; /* Ignore */
        }

        synchronized (lock) {
            // With no free frame the oldest queued one is overwritten, so the queue keeps only the
            // newest data.
            if (pool.isEmpty()) {
                frame = queue.removeFirst();
            } else {
                frame = pool.pop();
            }

            System.arraycopy(data, 0, frame.buffer, 0, len);
            frame.length = len;
            frame.timestamp = System.currentTimeMillis();

            queue.add(frame);
        }
    }

    @Override
    final Runnable newRunner() {
        return new SenderLoop();
    }

    @Override
    void stopWorker() {
        // Cleared first so a repeat call does nothing; the watchdog is not joined from its own
        // thread, since close() may run on it.
        Thread worker = watchdog;
        watchdog = null;
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
            try {
                worker.join();
            } catch (Exception e) {
                // Ignore
            }
        }
    }
}
