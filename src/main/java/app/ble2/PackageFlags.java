/*
 * Builds flag wrappers for PackageManager queries: package lookups ask for the requested
 * permissions, while resolver lookups ask for nothing extra.
 */
package app.ble2;

import android.content.pm.PackageManager;

/** Flag values for PackageManager package and resolver queries. */
public abstract class PackageFlags {
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        // Zero sets no flags, so resolution uses the default behaviour.
        return PackageManager.ResolveInfoFlags.of(0);
    }
}
