/*
 * Empty open base class that AllImageModel extends; it has no members.
 */
package com.sm.noisereducer.datalayers.model

open class ThumbnailItem()
