/*
 * Holds one mutable on/off flag; only code in this package can create one.
 */
package telvezo.usb;

public final
class ToggleState
{
    private boolean enabled;

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled (boolean value)
    {
        enabled = value;
    }

    ToggleState(){}
}
