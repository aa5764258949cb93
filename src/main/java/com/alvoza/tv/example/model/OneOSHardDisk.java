/*
 * A plain holder for the NAS disk figures in bytes, with a toString for logging. Each value is set
 * on its own, and nothing here ties used plus free to total.
 */
package com.alvoza.tv.example.model;

/**
 * Disk space of the NAS in bytes.
 */
public class OneOSHardDisk {
    private long total;
    private long free;
    private long used;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    @Override
    public String toString() {
        return "OneOSHardDisk{total=" + total + ", free=" + free + ", used=" + used + "}";
    }
}
