/*
 * Declares an empty package-private interface, with no methods or constants, visible only inside
 * this package.
 */
package telvezo.usb;

interface UsbTag {
}
