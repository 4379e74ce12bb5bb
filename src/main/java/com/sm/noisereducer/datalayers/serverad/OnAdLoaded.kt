/*
 * A callback that reports an ad load, with a flag for whether the status changed.
 */
package com.sm.noisereducer.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isStatusChanged: Boolean)
}
