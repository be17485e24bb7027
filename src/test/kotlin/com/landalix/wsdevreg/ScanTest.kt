package com.landalix.wsdevreg

import android.app.Activity
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.landalix.wsdevreg.qrscan.CodeScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private fun detect(scanner: CodeScanActivity, vararg codes: String) = scanner.BarcodeProcessor().receiveDetections(
            Detector.Detections(SparseArray<Barcode>().apply {
                codes.forEachIndexed { i, code -> put(i, Barcode().apply { rawValue = code }) }
            }, Frame.Metadata(), true))

    @Test
    fun scannerHandsBackTheFirstNonEmptyCode() {
        val scanner = Robolectric.buildActivity(CodeScanActivity::class.java).create().get()
        // Play services' barcode module is not on this host: the scanner says so and cancels.
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cs_error_dependencies), ShadowToast.getTextOfLatestToast())

        val running = Robolectric.buildActivity(CodeScanActivity::class.java).get()
        detect(running, "", "7654321@1")
        assertFalse(running.isFinishing)
        detect(running, "1234567@2", "7654321@1")
        assertTrue(running.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(running).resultCode)
        assertEquals("1234567@2", shadowOf(running).resultIntent.getStringExtra("id"))

        val left = Robolectric.buildActivity(CodeScanActivity::class.java).get()
        left.onBackPressed()
        assertTrue(left.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).resultCode)
    }
}
