/*
 * Receives system broadcasts and asks the shared BLE manager to publish the current adapter state,
 * but only for Bluetooth adapter state-change actions; every other action is ignored.
 */
package app.ble2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards Bluetooth adapter state changes to the BLE manager.
 */
public final class AdapterStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which fails the equals check below, so the broadcast
        // is dropped without error.
        String action = intent != null ? intent.getAction() : null;
        boolean stateChanged =
            BluetoothAdapter.ACTION_STATE_CHANGED.equals(action);

        if (stateChanged) {
            NativeBleManager.INSTANCE.publishAdapterState();
        }
    }
}
