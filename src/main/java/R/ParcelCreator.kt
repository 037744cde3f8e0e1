/*
 * Implements one Parcelable.Creator shared by many parcelable types, where the constructor's kind
 * picks the type. createFromParcel reads each type's fields in a fixed order, and newArray
 * allocates a null-filled array typed for the same kind. Kinds 0 to 12 map to specific types, and
 * any other value falls back to ParcelImpl in both methods.
 */
package R

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

import androidx.appcompat.widget.Y_2
import androidx.appcompat.widget.k_2
import androidx.fragment.app.a0_2
import androidx.fragment.app.b_2
import androidx.fragment.app.c_2
import androidx.fragment.app.h0_2
import androidx.fragment.app.l0_2
import androidx.recyclerview.widget.s0_2
import androidx.recyclerview.widget.t0_2
import androidx.recyclerview.widget.y_2
import androidx.versionedparcelable.ParcelImpl

import result.IntentSenderParams
import result.ResultData

// Shared creator; kind selects which parcelable type is read or allocated.
class ParcelCreator(private val kind: Int) : Parcelable.Creator<Any> {

    /**
     * Each branch must read values in exactly the order and widths the matching writer used,
     * because one skipped or reordered read shifts every later field.
     */
    override fun createFromParcel(parcel: Parcel): Any = when (kind) {
        // The constructor consumes its part of the parcel first, and only then is the trailing int
        // read.
        0 -> IntSavedState(parcel).apply {
            value = parcel.readInt()
        }
        1 -> k_2().apply {
            b = parcel.readInt()
        }
        2 -> Y_2(parcel).apply {
            // A byte is decoded as a boolean: any nonzero byte gives true, and only 0 gives false.
            b = parcel.readByte() != 0.toByte()
        }
        3 -> b_2(parcel)
        4 -> c_2(parcel)
        5 -> a0_2().apply {
            b = parcel.readString()
            c = parcel.readInt()
        }
        6 -> h0_2().apply {
            // f, g and h are reset before the reads and then overwritten. d, h and i are built
            // with the b_2, c_2 and a0_2 creators, so those layouts must stay in step with this
            // read order.
            f = null
            g = ArrayList()
            h = ArrayList()
            b = parcel.createStringArrayList()
            c = parcel.createStringArrayList()
            d = parcel.createTypedArray(b_2.CREATOR)
            e = parcel.readInt()
            f = parcel.readString()
            g = parcel.createStringArrayList()
            h = parcel.createTypedArrayList(c_2.CREATOR)
            i = parcel.createTypedArrayList(a0_2.CREATOR)
        }
        7 -> l0_2(parcel)
        8 -> y_2().apply {
            b = parcel.readInt()
            c = parcel.readInt()
            // Booleans here are stored as ints, and only exactly 1 reads as true, so a stored 2
            // gives false.
            d = parcel.readInt() == 1
        }
        9 -> s0_2().apply {
            b = parcel.readInt()
            c = parcel.readInt()
            e = parcel.readInt() == 1
            // A length prefix comes before the array. A value of 3 reads three ints into d, while
            // 0 or a negative value reads no array and leaves d unassigned.
            val readInt = parcel.readInt()
            if (readInt > 0) {
                d = IntArray(readInt).apply(parcel::readIntArray)
            }
        }
        10 -> t0_2().apply {
            b = parcel.readInt()
            c = parcel.readInt()
            // Both arrays are length-prefixed. The raw counts go into d and f even when no array
            // follows, so a count of 0 leaves e or g unassigned.
            val readInt = parcel.readInt()
            d = readInt
            if (readInt > 0) {
                e = IntArray(readInt).apply(parcel::readIntArray)
            }
            val readInt2 = parcel.readInt()
            this.f = readInt2
            if (readInt2 > 0) {
                g = IntArray(readInt2).apply(parcel::readIntArray)
            }
            i = parcel.readInt() == 1
            j = parcel.readInt() == 1
            k = parcel.readInt() == 1
            // The list is read last, using s0_2's class loader to resolve its element classes.
            h = parcel.readArrayList(s0_2::class.java.classLoader)
        }
        11 -> ResultData(parcel)
        // The IntentSender is required, and the !! throws if it was written as null. The Intent
        // may be null, and two ints follow it.
        12 -> IntentSenderParams(
            parcel.readParcelable(IntentSender::class.java.classLoader)!!,
            parcel.readParcelable(Intent::class.java.classLoader),
            parcel.readInt(),
            parcel.readInt(),
        )
        else -> ParcelImpl(parcel)
    }

    /**
     * Must use the same kind-to-type mapping as createFromParcel so that arrays match the created
     * objects.
     */
    override fun newArray(size: Int): Array<out Any?> = when (kind) {
        0 -> arrayOfNulls<IntSavedState>(size)
        1 -> arrayOfNulls<k_2>(size)
        2 -> arrayOfNulls<Y_2>(size)
        3 -> arrayOfNulls<b_2>(size)
        4 -> arrayOfNulls<c_2>(size)
        5 -> arrayOfNulls<a0_2>(size)
        6 -> arrayOfNulls<h0_2>(size)
        7 -> arrayOfNulls<l0_2>(size)
        8 -> arrayOfNulls<y_2>(size)
        9 -> arrayOfNulls<s0_2>(size)
        10 -> arrayOfNulls<t0_2>(size)
        11 -> arrayOfNulls<ResultData>(size)
        12 -> arrayOfNulls<IntentSenderParams>(size)
        else -> arrayOfNulls<ParcelImpl>(size)
    }
}
