/*
 * Describes one gallery image or video, with its path, name, timestamps, size and duration.
 * lstImages lets one entry hold other entries, and the selection fields track picking state.
 */
package com.sm.noisereducer.datalayers.model

import java.io.File
import java.io.Serializable

class AllImageModel(
    var id: Int = 0,
    var isSelected: Boolean = false,
    var lstImages: ArrayList<AllImageModel> = ArrayList(),
    var path: String? = "",
    var name: String? = "",
    var taken: Long? = null,
    var modified: Long? = null,
    var size: Long? = null,
    var type: Int? = 0,
    var file: File? = null,
    var selectionCount: Int = 0,
    var isVideo: Boolean = false,
    var duration: Long = 0,
    var folderName: String? = null
): ThumbnailItem(), Serializable
