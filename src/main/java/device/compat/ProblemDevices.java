/*
 * Holds a fixed-size static list of device model names, each paired with the value -1;
 * Arrays.asList lets entries be replaced but not added or removed.
 */
package device.compat;

import java.util.Arrays;
import java.util.List;

public class ProblemDevices {
    public static final List<DeviceEntry> devices =
            Arrays.asList(new DeviceEntry("F510", -1), new DeviceEntry("H950", -1),
                          new DeviceEntry("H955", -1), new DeviceEntry("H959", -1),
                          new DeviceEntry("LS996", -1), new DeviceEntry("US995", -1),
                          new DeviceEntry("HTC U Play", -1),
                          new DeviceEntry("HTC Desire 10 pro", -1));
}
