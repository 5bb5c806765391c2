/*
 * Base class for streams that receive frames using two threads. ReaderLoop asks the subclass's
 * readFrame for the length and extra data, reads the payload into a Frame and adds it to the
 * queue. The WriterLoop thread it starts takes queued frames, gives them to the sink and pushes
 * each one back onto the pool. The queue and pool are shared by both threads and guarded by lock.
 * The reader controls the writer's lifetime: when the reader exits, it interrupts and joins the
 * writer.
 */
package telvezo.streaming;

import java.io.IOException;

abstract class ReceiverStream extends Pipeline {
    class ReaderLoop implements Runnable {
        @Override
        public void run() {
            int[] frameSizeHolder = new int[1];
            long[] timeStampHolder = new long[1];

            // The writer is started before the stream is marked running, so queued frames always
            // have a consumer.
            worker = new Thread(new WriterLoop());
            worker.start();

            try {
                setRunning(true);
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] extra = readFrame(frameSizeHolder, timeStampHolder);
                    int frameSize = frameSizeHolder[0];

                    // Size must be from 1 to the maximum frame size; otherwise the IOException
                    // ends the loop, and the error is reported and the stream closed.
                    if (frameSize <= 0) {
                        throw new IOException("Invalid frame size");
                    } else if (frameSize > getMaxFrameSize()) {
                        throw new IOException("Too large frame size");
                    }

                    Frame frame = obtainFrame();
                    readFully(frame.buffer, frameSize);

                    frame.length = frameSize;
                    frame.timestamp = timeStampHolder[0];
                    frame.extra = extra;

                    // The lock is needed because the writer thread takes from the same queue at
                    // the same time.
                    synchronized (lock) {
                        queue.add(frame);
                    }
                }
            } catch (Exception e) {
                reportError(e);
                close();
            } finally {
                // The writer is stopped on every exit path; it then closes the sink in its own
                // finally block.
                worker.interrupt();
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    // Ignore
                }
                worker = null;
                setRunning(false);
            }
        }
    }

    class WriterLoop implements Runnable {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Frame frame = takeFrame();

                    try {
                        sink.writeFrame(frame.buffer, frame.length, frame.timestamp, frame.extra);
                    } catch (Exception e) {
                        // An interrupt ends the loop; any other sink error is only reported, and
                        // the next frame is still processed.
                        if (e instanceof InterruptedException) {
                            break;
                        }
                        reportError(e);
                    } finally {
                        // The frame goes back to the pool whether or not the write worked, so the
                        // pool does not run dry.
                        synchronized (lock) {
                            pool.push(frame);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Ignore
            } finally {
                try {
                    // Errors from closing the sink are swallowed so the thread can end.
                    sink.close();
                } catch (Exception e) {
                    // Just ignore
                }
            }
        }
    }

    private FrameSink sink;
    private Thread worker;

    ReceiverStream(VcpConnection vcpConn, int queueSize, int maxFrameSize, FrameSink sink) {
        super(vcpConn, queueSize, maxFrameSize);

        this.sink = sink;
    }

    abstract byte[] readFrame(int[] frameSize, long[] timeStamp) throws IOException;

    @Override
    final void onStart() throws IOException {
        sink.open();
    }

    @Override
    final Runnable newRunner() {
        return new ReaderLoop();
    }

    @Override
    void stopWorker() {
    }
}
