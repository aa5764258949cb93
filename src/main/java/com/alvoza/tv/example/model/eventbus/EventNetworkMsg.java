/*
 * Event value holding two network flags: whether any network is available and whether Wi-Fi is
 * available. Both are set at construction and can be changed through setters.
 */
package com.alvoza.tv.example.model.eventbus;

public class EventNetworkMsg {
    private boolean isAvailable;
    private boolean isWifiAvailable;

    public EventNetworkMsg(boolean isAvailable, boolean isWifiAvailable) {
        this.isAvailable = isAvailable;
        this.isWifiAvailable = isWifiAvailable;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public boolean isWifiAvailable() {
        return isWifiAvailable;
    }

    public void setWifiAvailable(boolean wifiAvailable) {
        isWifiAvailable = wifiAvailable;
    }
}
