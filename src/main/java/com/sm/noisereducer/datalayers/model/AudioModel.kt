/*
 * Holds one audio item. The id and name map to JSON keys through Gson, and the remaining fields
 * track download, selection, playback and trim state. Only three fields pass through a Parcel.
 */
package com.sm.noisereducer.datalayers.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AudioModel() : Parcelable {
    /**
     * Gson reads this from the JSON key "_id", not "id".
     */
    @Expose
    @SerializedName("_id")
    var id: String? = ""

    @Expose
    @SerializedName("audioName")
    var audioName: String? = ""

    /**
     * Neither Gson nor the Parcel carries this field or any field below it, so each one starts at
     * its default.
     */
    var isDownloaded: Boolean = false
    var isDownloading: Boolean = false

    var audioPath: String? = ""

    var selectedMin:Int = 0
    var selectedMax:Int = 0
    var durationTime: String? = null

    var select:Boolean = false

    /**
     * Reads values in the same order that writeToParcel writes them; a change to one side needs
     * the same change to the other.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        audioName = parcel.readString()
        audioPath = parcel.readString()
    }

    var isSelected: Boolean = false
    var duration: Long = 0
    var audioPlayPause: Boolean = false
    var time: Long  = 0
    var uri: Uri? = null

    var startPos: Long = 0
    var stopPos: Long = 0

    /**
     * Android looks up this object by the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AudioModel> {

        override fun createFromParcel(parcel: Parcel): AudioModel {
            return AudioModel(parcel)
        }

        override fun newArray(size: Int): Array<AudioModel?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Only id, audioName and audioPath are written, so a round trip resets the selection, playback
     * and position fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(audioName)
        parcel.writeString(audioPath)
    }

    override fun describeContents(): Int {
        return 0
    }

}
