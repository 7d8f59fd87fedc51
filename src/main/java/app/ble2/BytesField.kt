/*
 * Pairs a byte-array value with a following offset, as one kind of ProtoField.
 */
package app.ble2

import messaging.support.ProtoField

data class BytesField(val value: ByteArray, val nextOffset: Int) : ProtoField()
