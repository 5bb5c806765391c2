package telvezo.streaming;

/**
 * Describes the video that a VideoInputStream sends; its frames are handed to the stream's
 * enqueue(). The stream announces the encoding name (e.g. "H264") and the size to the server.
 */
public interface VideoSource {
    /**
     * Sent as is inside the space-separated VIN line.
     */
    public String getEncoding();
    public int getWidth();
    public int getHeight();
}
