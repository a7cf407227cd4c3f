/*
 * Callback taking the processed shot, or null when processing failed.
 */
package com.soltevan.p

import android.graphics.Bitmap

interface CaptureListener {
    fun onCapture(bitmap: Bitmap?)
}
