/*
 * Relays each scan result, single or batched, to BleHelper.onScanResult on the calling thread, and
 * posts each scan failure to the main handler wrapped in ScanFailureReporter.
 */
package app.ble2

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

/** Forwards platform scan results and scan failures to [BleHelper]. */
class NativeScanCallback : ScanCallback() {
    override fun onBatchScanResults(results: MutableList<ScanResult>) { results.forEach { BleHelper.onScanResult(it) } }
    override fun onScanFailed(errorCode: Int) { BleHelper.mainHandler.post(ScanFailureReporter(errorCode)) }
    override fun onScanResult(callbackType: Int, result: ScanResult) { BleHelper.onScanResult(result) }
}
