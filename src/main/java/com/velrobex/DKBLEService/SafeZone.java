/*
 * Groups a device address, a display name and a coordinate pair. The boxed Double fields allow
 * null coordinates.
 */
package com.velrobex.DKBLEService;

public class SafeZone {
    String Address;
    String Name;
    Double Lat;
    Double Lon;

    public SafeZone(String addr, String name, Double Lat, Double Lon) {
        this.Address = addr;
        this.Name = name;
        this.Lat = Lat;
        this.Lon = Lon;
    }
}
