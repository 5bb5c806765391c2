package telvezo.streaming;

/**
 * Receives the video frames of a VideoOutputStream; the time stamp is the sender's, in ms.
 */
public interface VideoSink extends FrameSink {
}
