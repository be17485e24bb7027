/*
 * Scans a barcode with the back camera and returns its raw value to the caller. onCreate checks
 * that the detector works, then registers a surface callback. When the preview surface exists and
 * camera permission is granted, the camera source starts and feeds frames to the detector. The
 * detector's processor takes the first non-empty code, returns it under "id" with RESULT_OK and
 * finishes. A back press or a detector that is not operational finishes with RESULT_CANCELED, and
 * the processing flag pairs each camera start with one stop.
 */
package com.landalix.wsdevreg.qrscan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import java.io.IOException

class CodeScanActivity : AppCompatActivity() {
    /**
     * Built on first access in onCreate. Its processor receives every batch of detections.
     */
    private val barcodeDetector by lazy {
        BarcodeDetector.Builder(this)
                .build().apply { setProcessor(BarcodeProcessor()) }
    }
    /**
     * 640x480 at 15 fps is only requested of the camera. The source is built on first access,
     * which may be in onDestroy.
     */
    val cameraSource by lazy {
        CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .setRequestedFps(15f)
                .build()
    }

    /**
     * Set when a start is attempted and cleared when the surface goes away, so a second
     * surfaceCreated does not start the camera again.
     */
    var processing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.landalix.wsdevreg.R.layout.activity_codescan)

        // google barcode service is not available
        if (!barcodeDetector.isOperational) {
            // The launching intent is sent back as the result data.
            setResult(Activity.RESULT_CANCELED, intent)
            Toast.makeText(this, com.landalix.wsdevreg.R.string.cs_error_dependencies, Toast.LENGTH_LONG).show()
            finish()
        } else {
            // The camera is not started here but waits until the surface exists.
            findViewById<SurfaceView>(com.landalix.wsdevreg.R.id.cameraFrame).holder.addCallback(SurfaceCallback())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the camera source releases its barcode detector too.
        cameraSource.release()
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    inner class BarcodeProcessor : Detector.Processor<Barcode> {
        override fun release() {
            // nothing
        }

        /**
         * Only the first detected item is read. A null batch, no items, or a null or empty raw
         * value leave the activity open, so scanning goes on with later frames.
         */
        override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
            detections
                    ?.detectedItems
                    ?.let { items ->
                        if (items.size() > 0)
                            items.valueAt(0)
                                    ?.rawValue
                                    ?.let { code ->
                                        if (code.isNotEmpty()) {
                                            val data = Intent()
                                            data.putExtra("id", code)
                                            setResult(Activity.RESULT_OK, data)
                                            finish()
                                        }
                                    }
                    }
        }
    }

    inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // nothing
        }

        @SuppressLint("MissingPermission")
        override fun surfaceCreated(surface: SurfaceHolder) {
            if (!processing) {
                // The flag is set even when permission is missing or the start throws.
                processing = true
                try {
                    // Permission is only checked here, not requested. Without it no preview
                    // starts.
                    if (ActivityCompat.checkSelfPermission(this@CodeScanActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        cameraSource.start(surface)
                } catch (e: IOException) {
                    // The failure is only logged, and the activity stays open with no preview.
                    Log.e("", "Could not start camera source.", e)
                }
            }
        }

        override fun surfaceDestroyed(surface: SurfaceHolder) {
            // Stopping ends the preview and frame delivery. The camera source is released only in
            // onDestroy.
            if (processing)
                cameraSource.stop()
            processing = false
        }

    }
}
