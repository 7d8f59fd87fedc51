// Stand-in for the binder helpers of the Play services client library (not served here): a proxy that
// sends one-way transactions to a remote binder, and the parcel writes of the framework.
package binder

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

/** Proxy of a remote service; [descriptor] is its interface token. */
open class BaseProxy(private val remote: IBinder, @JvmField val descriptor: String) {
    /** Sends [data] to the remote as one-way transaction [code] (no reply), then recycles it. */
    fun transactOneway(data: Parcel, code: Int) {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}

object ParcelWriter {
    @JvmStatic
    fun writeStrongInterface(parcel: Parcel, value: IInterface?) = parcel.writeStrongInterface(value)

    @JvmStatic
    fun writeTypedObject(parcel: Parcel, value: Parcelable?) = parcel.writeTypedObject(value, 0)
}
