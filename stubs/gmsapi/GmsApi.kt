// Stand-in for Play services API classes (not served here). How the result callback completes its
// task source is not in the code: it is a binder that holds the source and its kind. What a request
// carries is not in the code either: it parcels the Bundle it was given.
package gmsapi

import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import binder.BaseProxy
import com.google.android.gms.common.internal.a_2
import completion.TaskSource
import android.os.IBinder

class ApiCall

class ApiClient(service: ApiServiceProxy) : a_2(service)

class ApiServiceProxy(remote: IBinder, descriptor: String) : BaseProxy(remote, descriptor)

class ResultCallbackStub(@JvmField val source: TaskSource, @JvmField val kind: Int) : Binder(), IInterface {
    override fun asBinder(): IBinder = this
}

class ApiRequest(@JvmField val data: Bundle) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(data)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ApiRequest> {
            override fun createFromParcel(source: Parcel) = ApiRequest(source.readBundle(ApiRequest::class.java.classLoader)!!)

            override fun newArray(size: Int) = arrayOfNulls<ApiRequest>(size)
        }
    }
}
