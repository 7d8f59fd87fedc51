/*
 * Routes calls from several callback interfaces to one object: the constructor's mode picks the
 * branch a method runs and how target is cast. accept forwards BLE events to static handlers by
 * mode and otherwise logs a dump of discovered GATT services. test does the same for predicates,
 * and H starts asynchronous work and returns a label for it. b handles a ready image reader, c
 * builds a database helper and j unpacks a key-event reply. A mode that doesn't match target's
 * real type fails with ClassCastException at the cast, so mode and target must be chosen together.
 */
package com.rensabex.hue.flutterreactiveble.ble

import C.F_2
import C.G_2
import C.M_2
import C.j0_2

import H0.C_2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.util.Log

import com.rensabex.hue.flutterreactiveble.channelhandlers.BleStatusHandler
import com.rensabex.hue.flutterreactiveble.channelhandlers.CharNotificationHandler
import com.rensabex.hue.flutterreactiveble.channelhandlers.DeviceConnectionHandler
import com.rensabex.hue.flutterreactiveble.channelhandlers.ScanDevicesHandler

import java.util.concurrent.Executor

import k2.H0_2
import k2.h8
import k2.s5_2

import org.json.JSONException
import org.json.JSONObject

import p.y0_2

import s3.r_2

import w.E_2
import w.Z_2
import w.c0_2
import w.k0
import w.v_2

import x4.e_2

/**
 * Implements several callback interfaces at once; [mode] selects which behaviour
 * is run for [target].
 */
class CallbackDispatcher(val mode: Int, val target: Any?) :
    x4.c_2,
    t4.j_2,
    e_2,
    R0.c_2,
    l4.c_2,
    T.j_2,
    j0_2,
    E_2 {
    /**
     * Hands the completer to work chosen by mode and returns a text label. Mode 18 posts a task
     * holding the completer to the source's R executor. Mode 20 only stores it on the listener.
     * Any other mode runs the shutdown branch and registers a callback holding the completer on
     * the resulting future, run on cameraX.d.
     */
    override fun H(completer: T.i_2): Any {
        when(this.mode) {
            18 -> {
                val source = target as E0.b_2
                (source.R as Executor).execute(o1.e_2(6, source, completer))
                return "FetchData for CameraAvailability"
            }
            20 -> {
                val listener = target as p.l_2
                listener.c = completer
                return "RequestCompleteListener[$listener]"
            }
            else -> {
                val cameraX = target as v_2
                cameraX.n.e()
                val repository: M_2 = cameraX.a
                // Release every open camera once, sharing a single pending future
                val deinitFuture: r2.a_2 = synchronized(repository.a) {
                    if (repository.b.isEmpty()) {
                        // With no cameras in b, an earlier pending future d is returned if set;
                        // otherwise the F.k_2.S value is used.
                        repository.d ?: F.k_2.S
                    } else {
                        var pending = repository.d
                        // d is built only when absent, so a later call gets the same future back
                        // rather than a new one.
                        if (pending == null) {
                            pending = s5_2.a(B.f(1, repository))
                            repository.d = pending
                        }
                        // Cameras are added to c before any release starts, and each release's
                        // completion goes to G_2 on H0_2.a().
                        repository.c.addAll(repository.b.values)
                        for (camera in repository.b.values as Collection<F_2>) {
                            camera.release().a(G_2(repository, camera), H0_2.a())
                        }
                        // After clearing, a following call takes the empty branch and returns d.
                        repository.b.clear()
                        pending
                    }
                }
                deinitFuture.a(o1.e_2(9, cameraX, completer), cameraX.d)
                return "CameraX shutdownInternal"
            }
        }
    }

    /**
     * No mode check: target must be a V3.g_2 for every mode that reaches this.
     */
    override fun a(result: k0) {
        (target as V3.g_2).a(result)
    }

    /**
     * The listed modes forward o to a static helper or walk a set, then return. Any other mode
     * falls through to the services dump, which casts o to r_2 and target to y3.b_2 without
     * checking.
     */
    override fun accept(o: Any?) {
        when (mode) {
            0 -> {
                DeviceConnector.v(target as c_2, o)
                return
            }
            4 -> {
                DeviceConnector.t(target as c_2, o)
                return
            }
            6 -> {
                ReactiveBleClient.a(target as h_2, o)
                return
            }
            7 -> {
                ReactiveBleClient.c(target as h_2, o)
                return
            }
            8 -> {
                BleStatusHandler.e(target as com.rensabex.hue.flutterreactiveble.channelhandlers.a_2, o)
                return
            }
            9 -> {
                BleStatusHandler.d(target as com.rensabex.hue.flutterreactiveble.channelhandlers.a_2, o)
                return
            }
            10 -> {
                CharNotificationHandler.b(target as com.rensabex.hue.flutterreactiveble.channelhandlers.b_2, o)
                return
            }
            11 -> {
                CharNotificationHandler.a(target as com.rensabex.hue.flutterreactiveble.channelhandlers.b_2, o)
                return
            }
            12 -> {
                DeviceConnectionHandler.a(target as D.g_2, o)
                return
            }
            13 -> {
                ScanDevicesHandler.d(target as com.rensabex.hue.flutterreactiveble.channelhandlers.c_2, o)
                return
            }
            14 -> {
                ScanDevicesHandler.c(target as com.rensabex.hue.flutterreactiveble.channelhandlers.c_2, o)
                return
            }
            24 -> {
                // Mode 24 ignores o and calls c() on each entry. An empty set does nothing.
                for (entry in target as Set<w3.c_2>) {
                    entry.c()
                }
                return
            }
        }
        val services = o as r_2
        val connection = target as y3.b_2
        val device: BluetoothDevice = (connection.W as BluetoothGatt).getDevice()
        val printer = connection.V as x3.c_2
        // The description is built only when u3.h_2.d(2) is true, so no string work happens
        // otherwise.
        if (u3.h_2.d(2)) {
            u3.h_2.f("Preparing services description")
            val sb: StringBuilder = StringBuilder("--------------- ====== Printing peripheral content ====== ---------------\n")
            sb.append(x3.b_2.c(device.getAddress()))
            sb.append("\nPERIPHERAL NAME: ")
            sb.append(device.getName())
            sb.append("\n-------------------------------------------------------------------------")
            for (service: BluetoothGattService in services.a as List<BluetoothGattService>) {
                sb.append("\n\n")
                val type: Int = service.getType()
                // Every type other than primary is labelled secondary.
                sb.append(if (type == BluetoothGattService.SERVICE_TYPE_PRIMARY) "Primary Service" else "Secondary Service")
                sb.append(" - ")
                // Lookup is two steps: the UUID maps to a key, then the key is read from table a.
                // A null key and a missing entry both end as "Unknown service".
                val serviceKey: String? = D3.b_2.a(service.getUuid())
                var serviceName: String? = if (serviceKey != null) D3.b_2.a.get(serviceKey) as String? else null
                if (serviceName == null) {
                    serviceName = "Unknown service"
                }
                sb.append(serviceName)
                sb.append(" (")
                sb.append(x3.b_2.d(service.getUuid()))
                sb.append(")\nInstance ID: ")
                sb.append(service.getInstanceId())
                sb.append("\n-> Characteristics:")
                for (characteristic: BluetoothGattCharacteristic in service.getCharacteristics()) {
                    sb.append("\n\t* ")
                    val characteristicKey: String? = D3.b_2.a(characteristic.getUuid())
                    // Same two-step lookup, against table b for characteristics.
                    var characteristicName: String? = if (characteristicKey != null) D3.b_2.b.get(characteristicKey) as String? else null
                    if (characteristicName == null) {
                        characteristicName = "Unknown characteristic"
                    }
                    sb.append(characteristicName)
                    sb.append(" (")
                    sb.append(x3.b_2.d(characteristic.getUuid()))
                    sb.append(")\n\t  Properties: ")
                    // printer.a.a turns the properties bit mask into the appended text.
                    sb.append(printer.a.a(characteristic.getProperties()))
                    // The Descriptors heading is written only when there is at least one
                    // descriptor, so a characteristic without any ends after its properties.
                    if (!characteristic.getDescriptors().isEmpty()) {
                        sb.append("\n\t  -> Descriptors: ")
                        for (descriptor: BluetoothGattDescriptor in characteristic.getDescriptors()) {
                            sb.append("\n\t\t* ")
                            val descriptorKey: String? = D3.b_2.a(descriptor.getUuid())
                            // Descriptors use table c with the same fallback rule.
                            var descriptorName: String? = if (descriptorKey != null) D3.b_2.c.get(descriptorKey) as String? else null
                            if (descriptorName == null) {
                                descriptorName = "Unknown descriptor"
                            }
                            sb.append(descriptorName)
                            sb.append(" (")
                            sb.append(x3.b_2.d(descriptor.getUuid()))
                            sb.append(")")
                        }
                    }
                }
            }
            sb.append("\n--------------- ====== Finished peripheral content ====== ---------------")
            u3.h_2.f(sb.toString())
        }
    }

    /**
     * Mode 19 takes the newest image and passes it to c.m. A null from acquireLatestImage is
     * skipped, and an IllegalStateException is only logged, so nothing propagates to the caller.
     * Every other mode counts the event and then lets reader.d handle it.
     */
    override fun b(imageReader: C.k0) {
        when (mode) {
            19 -> {
                val zslControl = target as y0_2
                try {
                    val image: Z_2? = imageReader.acquireLatestImage()
                    if (image != null) {
                        zslControl.c.m(image)
                    }
                } catch (e: IllegalStateException) {
                    h8.c("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.message)
                }

            }
            else -> {
                val reader = target as c0_2
                synchronized(reader.Q) {
                    // S is raised under Q so concurrent increments are not lost; reader.d runs
                    // after the lock is released.
                    reader.S++
                }

                reader.d(imageReader)
            }
        }
    }

    /**
     * Checks the name before building S0.h_2 from the context, name, callback and two true flags.
     * For example, a name of "" has length 0 and throws before anything is built.
     */
    override fun c(configuration: R0.b_2): R0.d_2 {
        val context = target as Context
        val callback: C_2 = configuration.c
        val name: String? = configuration.b
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return S0.h_2(context, name, callback, true, true)
    }

    /**
     * A null message, or one whose "handled" field is missing or not a boolean, yields false. That
     * value still reaches e, so the reply is always passed on.
     */
    override fun j(o: Any?) {
        var handled = false
        if (o != null) {
            try {
                handled = (o as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as B.f).R as B.j_2).e(handled)
    }

    /**
     * Ignores mode and always delegates to DeviceConnector.C.
     */
    override fun t(upstream: t4.g_2): t4.i_2 {
        return DeviceConnector.C(target as f, upstream)
    }

    /**
     * Modes 2, 3 and 5 delegate to static predicates. Any other mode casts o to B3.f and compares
     * it with target by equals.
     */
    override fun test(o: Any?): Boolean {
        return when(this.mode) {
            2 -> DeviceConnector.s(target as h_2, o)
            3 -> DeviceConnector.q(target as h_2, o)
            5 -> ReactiveBleClient.G(target as H0.F_2, o)
            else -> (o as B3.f).equals(target as B3.g_2)
        }
    }
}
