/*
 * An immutable pairing of a device name with an integer value.
 */
package device.compat;

public class DeviceEntry {
    public final String name;
    public final int value;

    public DeviceEntry(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
