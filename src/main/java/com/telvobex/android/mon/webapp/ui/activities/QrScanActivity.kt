/*
 * Scans QR codes with the camera and returns an auth link to the calling activity through the
 * activity result. The camera starts in onResume and stops in onPause. Each decoded code goes to
 * handleResult, which builds the return intent. An app link carrying an auth link returns
 * RESULT_OK with an "auth_link" extra. Every other case returns RESULT_FIRST_USER, and both
 * outcomes finish the activity.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.telvobex.android.mon.webapp.util.authLink
import com.telvobex.android.mon.webapp.util.hasAuthLink
import com.telvobex.android.mon.webapp.util.isAppLink
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QrScanActivity : WebAppActivity(), ZXingScannerView.ResultHandler {
    private lateinit var qrCodeReaderView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        qrCodeReaderView = ZXingScannerView(this)
        setContentView(qrCodeReaderView)
    }

    /**
     * The handler, QR-only format and tolerance are applied on every resume, just before
     * startCamera, because onPause stops the camera.
     */
    override fun onResume() {
        super.onResume()
        qrCodeReaderView.setResultHandler(this)
        qrCodeReaderView.setFormats(listOf(BarcodeFormat.QR_CODE))
        qrCodeReaderView.setAspectTolerance(0.5f)
        qrCodeReaderView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        qrCodeReaderView.stopCamera()
    }

    override fun handleResult(rawResult: Result) {
        // Preview is stopped first, so no further frames show while the result is built and the
        // activity finishes.
        qrCodeReaderView.stopCameraPreview()

        val data = rawResult.text
        Log.d("QR CODE AUTH", "Data received")

        val returnIntent = Intent()
        // The caller's request code is echoed back, -1 if it was absent, on both the success and
        // the failure path.
        returnIntent.putExtra("ACTIVITY_REQUEST_CODE", intent.getIntExtra("ACTIVITY_REQUEST_CODE", -1))
        // parse data (deep link) to check if it has authLink as a parameter
        if (data == null || data.isEmpty()) {
            Log.d("QR CODE AUTH", "Data is null or empty")
        } else if (!data.isAppLink()) {
            Log.d("QR CODE AUTH", "Data is not app link")
        } else {
            Log.d("QR CODE AUTH", "Data is app link")
            if (!data.hasAuthLink) {
                Log.d("QR CODE AUTH", "Data has no authLink as parameter")
            } else {
                Log.d("QR CODE AUTH", "Data has authLink as parameter")
                val authLink = data.authLink
                returnIntent.putExtra("auth_link", authLink)
                // return OK with authLink
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
                // The success path returns here so the failure result below is not set as well.
                return
            }
        }
        Log.d("QR CODE AUTH", "Qr code auth failed: data is empty or null or not app link or has no authLink parameter.")
        // RESULT_FIRST_USER lets the caller tell a failed scan apart from RESULT_CANCELED, which a
        // back press returns.
        setResult(Activity.RESULT_FIRST_USER, returnIntent)
        finish()
    }
}
