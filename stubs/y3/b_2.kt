// Stand-in for y3.b_2 (BLE library, not served here): a connection with its BluetoothGatt W and printer V.
package y3

import android.bluetooth.BluetoothGatt

class b_2(val W: BluetoothGatt, val V: x3.c_2)
