// Stand-in for s3.r_2 (BLE library, not served here): the discovered services of a peripheral, a.
package s3

import android.bluetooth.BluetoothGattService

class r_2(val a: List<BluetoothGattService>)
