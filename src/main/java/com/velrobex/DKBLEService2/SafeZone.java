/*
 * Holds a named location, with boxed Double coordinates, for one address string. The constructor
 * sets its package-private fields.
 */
package com.velrobex.DKBLEService2;

public class SafeZone {
    String Address;
    String Name;
    Double Lat;
    Double Lon;

    public SafeZone(String Address, String Name, Double Lat, Double Lon) {
        this.Address = Address;
        this.Name = Name;
        this.Lat = Lat;
        this.Lon = Lon;
    }
}
