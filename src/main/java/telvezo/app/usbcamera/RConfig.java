/*
 * Holds a static reference to this package's R resource class.
 */
package telvezo.app.usbcamera;

public class RConfig {
    public static final Class Rclass = R.class;
}
