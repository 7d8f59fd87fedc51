package app.ble2;

import io.flutter.plugin.common.EventChannel.EventSink;

/** Reports a BLE scan failure to the scan result sink, if one is attached. */
public final class ScanFailureReporter implements Runnable {
    public final int errorCode;

    public ScanFailureReporter(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        EventSink sink = NativeBleManager.scanResultSink;
        // With no sink attached, the failure is dropped and nothing is kept for a later sink.
        if (sink != null) {
            sink.error("scan_failed", "BLE scan failed: " + errorCode, null);
        }
    }
}
