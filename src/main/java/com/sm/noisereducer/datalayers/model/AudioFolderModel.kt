/*
 * Parcelable holder of a folder's name and its AudioModel list. writeToParcel and the Parcel
 * constructor must keep the same order, name first and then the typed list, or reading breaks.
 */
package com.sm.noisereducer.datalayers.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One folder page of My Work: its title and its files. The songs go through the Parcel with
 * AudioModel's own round-trip.
 */
class AudioFolderModel() : Parcelable {
    var folderName: String? = null
    var lstOfSongs: ArrayList<AudioModel> = ArrayList()

    constructor(parcel: Parcel) : this() {
        folderName = parcel.readString()
        // The list created with the object is filled in place, each item built by
        // AudioModel.CREATOR. A null name round-trips as null.
        parcel.readTypedList(lstOfSongs, AudioModel.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(folderName)
        parcel.writeTypedList(lstOfSongs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AudioFolderModel> {

        override fun createFromParcel(parcel: Parcel): AudioFolderModel {
            return AudioFolderModel(parcel)
        }

        override fun newArray(size: Int): Array<AudioFolderModel?> {
            return arrayOfNulls(size)
        }
    }
}
