/*
 * Describes a cast target by name, id, IPv4 address and kind, filled either from a Cast SDK
 * CastDevice or field by field through the setters.
 */
package com.caldedex.app.media.pro;

import com.google.android.gms.cast.CastDevice;

import java.net.Inet4Address;

public class CastDeviceInfo {

    /**
     * Kinds of cast target; each code equals the constant's ordinal.
     */
    public enum DeviceType {
        UNKNOWN     (0),
        PHONE       (1),
        SMART_TV    (2),
        CHROMECAST  (3);

        private final int code;

        private DeviceType(int code) {
            this.code = code;
        }
    }

    /**
     * These fields stay null until a constructor or setter assigns them.
     */
    private String name;
    private String deviceId;
    private Inet4Address address;
    private DeviceType type;

    public CastDeviceInfo() {

    }

    /**
     * A null castDevice leaves every field null, type included; otherwise type is always
     * CHROMECAST.
     */
    public CastDeviceInfo(CastDevice castDevice) {
        if (castDevice != null) {
            name = castDevice.getFriendlyName();
            address = castDevice.getIpAddress();
            deviceId = castDevice.getDeviceId();
            type = DeviceType.CHROMECAST;
        }
    }

    public String getName() {
        return name;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAddress(Inet4Address address) {
        this.address = address;
    }

    public DeviceType getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }
}
