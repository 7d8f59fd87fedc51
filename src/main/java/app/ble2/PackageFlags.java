package app.ble2;

import android.content.pm.PackageManager;

/** Flag values for PackageManager package and resolver queries. */
public abstract class PackageFlags {
    /**
     * Permissions are requested so that callers can inspect the declared permissions.
     */
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        // 4096 is PackageManager.GET_PERMISSIONS
        return PackageManager.PackageInfoFlags.of(4096L);
    }

    /**
     * Zero requests no extra resolver data.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0);
    }
}
