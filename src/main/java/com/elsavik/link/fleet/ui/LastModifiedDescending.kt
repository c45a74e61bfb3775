package com.elsavik.link.fleet.ui

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

// Sorts files newest first by their last-modified time.
private class LastModifiedDescending<T> : Comparator<File> {
    /**
     * b is compared before a, so newer timestamps sort first.
     */
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
