package telvezo.usb;

/**
 * A releasable resource.
 * 
 */
public abstract class Releasable {
    /**
     * Create a releasable instance.
     */
    protected Releasable() {
        // No-op constructor for subclasses
    }

	/**
	 * Subclasses use this to drop their device references; it may be called more than once.
	 */
	protected abstract void release();
}
