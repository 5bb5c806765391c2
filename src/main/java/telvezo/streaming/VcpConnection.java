package telvezo.streaming;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Owns up to four streams and connects them one after another on a background thread, then starts
 * them.
 */
public class VcpConnection {
	private enum State {
		INIT,
        CONNECTED,
		STARTED,
		FAIL_CONNECT
	}

	/**
	 * Connects streams in a fixed order; any failure closes all streams and sets FAIL_CONNECT,
	 * which the waiting connect() turns into an IOException.
	 */
	private class ConnectThread extends Thread {
		private String clientId;

		ConnectThread(String clientId) {
			this.clientId = clientId;
		}

		@Override
		public void run() {
			try {
                if (videoInput != null) {
                    videoInput.connect(host, port, clientId);
                }
                if (audioInput != null) {
                    audioInput.connect(host, port, clientId);
                }
                if (audioOutput != null) {
                    audioOutput.connect(host, port, clientId);
                }
                if (videoOutput != null) {
                    videoOutput.connect(host, port, clientId);
                }
				// Set last so the waiting caller sees CONNECTED only after every stream has
				// connected.
				state = VcpConnection.State.CONNECTED;
			} catch (Exception e) {
				error = e;
				release();
				state = VcpConnection.State.FAIL_CONNECT;
			}
		}
	}

	public interface ErrorListener {
		public void onError(Exception e);
	}

	private String host;
    private String serverName;
	private int port;
	private int timeout;
	private volatile State state = State.INIT;
    private volatile Exception error;
	private ConnectThread connectThread;
	private volatile boolean busy = false;
    private ErrorListener listener;
    private VideoInputStream videoInput;
    private AudioInputStream audioInput;
    private AudioOutputStream audioOutput;
    private VideoOutputStream videoOutput;

    /**
     * Create a VCP instance to connect to remote machine
     * @param listener Event listener for unexpected error to know the connection closing
     */
	public VcpConnection(ErrorListener listener) {
        this.listener = listener;
	}

    /**
     * Closes every stream, then interrupts and joins the connect thread; clearing the server name
     * makes isConnected() false.
     */
    private void release() {
        if (videoInput != null) {
            videoInput.close();
        }
        if (audioInput != null) {
            audioInput.close();
        }
        if (audioOutput != null) {
            audioOutput.close();
        }
        if (videoOutput != null) {
            videoOutput.close();
        }

		if (connectThread != null) {
            // Cleared before joining so a second release, e.g. from the thread's own failure
            // handling, skips the join.
            Thread thread = connectThread;
            connectThread = null;

			thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Ignore
            }
		}

        serverName = null;
	}

    /**
     * Create an audio pipeline for receiving stream from remote machine
     * @param audioQueueSize: Number of audio packet to use for buffering
     * @param maxAudioFrameSize: Maximum size of one audio packet
     * @param sink: A callback to notify to the audio data has been received
     */
    public AudioOutputStream createAudioOutput(int audioQueueSize, int maxAudioFrameSize, FrameSink sink) {
        audioOutput = new AudioOutputStream(this, audioQueueSize, maxAudioFrameSize, sink);
        return audioOutput;
    }

    /**
     * Create an audio pipeline for sending data to remote machine
     * @param format: Configuration of audio format for converting when recording
     * @param audioQueueSize: Number of audio packet to use for buffering
     * @param maxAudioFrameSize: Maximum size of one audio packet
     */
    public AudioInputStream createAudioInput(AudioFormat format, int audioQueueSize, int maxAudioFrameSize) {
        audioInput = new AudioInputStream(this, format, audioQueueSize, maxAudioFrameSize);
        return audioInput;
    }

    /**
     * Create a video pipeline that hands its frames to the given sink.
     * @param videoQueueSize: Number of video packet to use for buffering
     * @param maxVideoFrameSize: Maximum size of one video packet
     */
    public VideoOutputStream createVideoOutput(int videoQueueSize, int maxVideoFrameSize, VideoSink sink) {
        videoOutput = new VideoOutputStream(this, videoQueueSize, maxVideoFrameSize, sink);
        return videoOutput;
    }


    /**
     * Create a video pipeline that takes its frames from the given source.
     * @param videoQueueSize: Number of video packet to use for buffering
     * @param maxVideoFrameSize: Maximum size of one video packet
     */
    public VideoInputStream createVideoInput(VideoSource source, int videoQueueSize, int maxVideoFrameSize) {
        videoInput = new VideoInputStream(this, source, videoQueueSize, maxVideoFrameSize);
        return videoInput;
    }

    protected int getAudioQueueSize() {
        return audioOutput == null ? 0 : audioOutput.getQueueSize();
    }

    /**
     * Get the current connection timeout, set by the connect method
     */
    public int getTimeout() {
        return timeout;
    }

    ErrorListener getListener() {
        return listener;
    }

    /**
     * Get the server name from remote machine.
     */
    public String getServerName() {
        return serverName;
    }

    String getProtocolName() {
        return "VCP/100";
    }

    /**
     * Connection counts as up once a stream handshake has set the server name.
     */
    boolean isConnected() {
        return serverName != null;
    }

    void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Connect to remote machine with the given address. This method does handshake with remote machine
     * @param timeout: Connect timeout
     * @param clientId: Client ID passed to each stream when connecting
     */
	public void connect(String host, int port, int timeout, String clientId) throws IOException, UnknownHostException, InterruptedException {
        // Video input is required; the other three streams are optional.
        if (videoInput == null) {
            throw new IllegalStateException("no video stream was created");
        }

        // While busy is set, disconnect() waits before resetting state to INIT.
        busy = true;
	    this.host = host;
	    this.port = port;
	    this.timeout = timeout;

        connectThread = new ConnectThread(clientId);
        connectThread.start();

        try {
            // Polls every millisecond until the connect thread leaves INIT; there is no timeout on
            // this wait.
            for (;;) {
                if (this.state == State.INIT) {
                    Thread.sleep(1);
                } else if (this.state != State.CONNECTED) {
                    throw new IOException(this.error);
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
            // On failure or interruption the connect thread is stopped and joined before
            // rethrowing.
            Thread thread = connectThread;
            busy = false;

            if (thread != null) {
                connectThread = null;
                thread.interrupt();
                thread.join();
            }
            throw e;
        }

        // Connect thread has finished its work; join it before starting the streams.
        Thread thread = connectThread;
        if (thread != null) {
            connectThread = null;
            thread.interrupt();
            thread.join();
        }

        // Video input starts first, then the optional streams in the same order as they were
        // connected.
        videoInput.start();
        if (audioInput != null) {
            audioInput.start();
        }
        if (audioOutput != null) {
            audioOutput.start();
        }
        if (videoOutput != null) {
            videoOutput.start();
        }

        state = State.STARTED;
        busy = false;
    }

	/**
	 * Closes everything, then waits for any running connect() to finish before resetting to INIT
	 * so a later connect can run again.
	 */
	public void disconnect() {
		release();
        try {
            while (busy) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            // Ignore
        }
		state = State.INIT;
	}
}
