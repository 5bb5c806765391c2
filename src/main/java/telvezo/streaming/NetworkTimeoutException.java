package telvezo.streaming;

import java.io.IOException;

/**
 * A send over the network did not complete in time, or the link failed while sending.
 */
public class NetworkTimeoutException extends IOException {
    /**
     * Being an IOException, it reaches every handler written for failed I/O.
     */
    public NetworkTimeoutException(String message) {
        super(message);
    }
}
