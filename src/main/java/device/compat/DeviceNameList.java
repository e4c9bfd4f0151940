/*
 * Holds a static list of device names that is filled once when the class loads. The list is a
 * mutable LinkedList and keeps duplicates, such as the repeated Nexus One entries, in insertion
 * order.
 */
package device.compat;

import java.util.LinkedList;
import java.util.List;

public class DeviceNameList {
    public static final List<String> deviceNames;

    static {
        LinkedList linkedList = new LinkedList();
        deviceNames = linkedList;
        linkedList.add("Nexus One");
        linkedList.add("Da Google Phone");
        linkedList.add("Acer Liquid");
        linkedList.add("HTC HD2");
        linkedList.add("ADR6300");
        linkedList.add("SPH-P100");
        linkedList.add("Nexus One");
        linkedList.add("Nexus One");
        linkedList.add("Ally");
    }
}
