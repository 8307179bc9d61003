/*
 * Rebuilds a file sent in base64 chunks and opens it. Each well-formed chunk payload is
 * acknowledged with success at once; its decoding then runs on a single-thread executor, which
 * stores the bytes in fileParts keyed by part number. When the number of stored parts reaches
 * totalParts, the chunks are joined in order from 1 to n, written to the cache directory, and
 * opened in a viewer through a FileProvider uri. fileParts is shared across calls and replaced
 * with an empty map after every finished or failed save. Because parts are keyed only by number,
 * all of one file's parts must arrive before another file's.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.download.MimeType
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import com.telvobex.android.mon.webapp.util.Permissions
import com.telvobex.android.mon.webapp.util.Permissions.CheckResult
import com.telvobex.android.mon.webapp.util.Permissions.Permission
import com.telvobex.android.mon.webapp.util.showToast
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveFileHandler(
    activity: MainActivity
): MONEAPIHandler {
    private val weakActivity = WeakReference(activity)

    override val name: String
        get() = Native.Handler.Platform.saveFile

    /**
     * A single worker runs chunk decoding and saving in submission order, so the final save sees
     * every chunk stored before it.
     */
    internal var executorService: ExecutorService = Executors.newSingleThreadExecutor()

    // payload: { base64: String, filename: String, currentPart: Number, totalParts: Number }
    override val handler: (payload: Any?, callback: ((Map<String, Any?>) -> Unit)?) -> Unit = { payload, callback ->
        val dictionary = payload as? Map<String, Any>
        val base64 = dictionary?.get(Key.base64) as String?
        val filename = dictionary?.get(Key.filename) as String?
        val currentPart = dictionary?.get(Key.currentPart) as Double?
        val totalParts = dictionary?.get(Key.totalParts) as Double?
        val activity = weakActivity.get()
        Log.d(TAG, "filename $filename part $currentPart of $totalParts len ${base64?.length}")
        if (base64 == null || filename == null || activity == null || currentPart == null || totalParts == null)
            callback?.invoke(MONEAPIResult.forBadData().toDictionary())
        else {
            // Success means only that the payload was well-formed; decode and write failures
            // appear later as toasts.
            callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
            executorService.execute {
                combineFile(activity, base64, filename, currentPart.toInt(), totalParts.toInt())
            }
        }
    }


    /**
     * Payload keys read by the handler.
     */
    private object Key {
        const val base64 = "base64"
        const val filename = "filename"
        const val currentPart = "currentPart"
        const val totalParts = "totalParts"
    }

    /**
     * Decoded chunks keyed by 1-based part number. A save reads this map, and each reset replaces
     * it with a new instance instead of clearing it.
     */
    private var fileParts = mutableMapOf<Int, ByteArray>()

    /**
     * Runs on the main thread. It shows the storage rationale when needed, otherwise it saves on
     * the executor if permission is granted or requests permission if it is denied.
     */
    private fun saveFile(activity: MainActivity, filename: String) {
        CoroutineScope(Dispatchers.Main).launch {
            if (Permissions.needShowRationaleFor(activity, Permission.EXTERNAL_STORAGE)) {
                Permissions.showRationaleFor(activity, activity.getString(R.string.storage_permission_rationale)) {
                    requestPermissions(activity, filename)
                }
            } else {
                when (Permissions.check(Permission.EXTERNAL_STORAGE)) {
                    CheckResult.GRANTED -> {
                        executorService.execute {
                            saveFilePermissionsGranted(activity, filename)
                        }
                        Log.d(TAG, "Permissions.CheckResult.GRANTED for saving file $filename")
                    }
                    CheckResult.DENIED -> requestPermissions(activity, filename)
                }
            }
        }
    }

    /**
     * From Android 13 no storage permission is requested and saving goes straight to the executor.
     * Below that, a denial drops the chunks, hides the progress indicator and shows a toast.
     */
    internal fun requestPermissions(activity: MainActivity, filename: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            executorService.execute {
                saveFilePermissionsGranted(activity, filename)
            }
            return
        }
        Permissions.request(Permission.EXTERNAL_STORAGE,
            activity = activity,
            onGranted = {
                executorService.execute {
                    saveFilePermissionsGranted(activity, filename)
                }
                Log.d(TAG, "Permissions.CheckResult.GRANTED for saving file $filename")
            },
            onDenied = {
                executorService.execute {
                    // Runs on the executor so the reset is ordered after any chunk work still
                    // queued.
                    fileParts = mutableMapOf()
                }
                activity.hideProgress()
                activity.showToast(R.string.storage_permission_denied)
                Log.e(TAG, "Permissions.CheckResult.DENIED for saving file $filename")
            })
    }

    /**
     * From Android 13 the cache-directory writer is used, otherwise the legacy writer.
     */
    internal fun saveFilePermissionsGranted(activity: MainActivity, filename: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            saveAndOpenFileModern(activity, filename)
            return
        }
        saveAndOpenFileLegacy(activity, filename)
    }

    private fun saveAndOpenFileModern(activity: MainActivity, filename: String) {
        val context = BaseApplication.context.applicationContext
        // Replaces characters that are unsafe in a file name with '-', for example "a/b:c.pdf"
        // becomes "a-b-c.pdf".
        val fileName = filename
            .replace("/", "-")
            .replace("!", "-")
            .replace(":", "-")
            .replace("*", "-")
        // Falls back to internal cache when external storage is unavailable, which makes
        // externalCacheDir null.
        val path = context.externalCacheDir ?: context.cacheDir
        val file = File(path, fileName)
        try {
            // If the file already exists this returns false and does not throw; its contents are
            // then overwritten, because the stream below opens without append.
            file.createNewFile()
        }
        catch (e: Exception) {
            Log.e(TAG, "File.createNewFile", e)
            fileParts = mutableMapOf()
            activity.hideProgress()
            activity.showToast(R.string.download_failed_toast_message)
            return
        }
        // An unknown type aborts before writing, because the viewer intent needs a MIME type.
        val mimeType = MimeType.fromFilename(fileName)
        if (mimeType == null) {
            fileParts = mutableMapOf()
            activity.hideProgress()
            activity.showToast(R.string.download_failed_toast_message)
            return
        }
        var success = false
        val outputStream = FileOutputStream(file, false)
        try {
            // Joins parts 1 through the number of stored parts. A gap throws and is caught: stored
            // keys {1, 2, 4} give size 3, so part 3 is missing and the write fails.
            var combined = fileParts[1] ?: throw Exception("No part 1 of file")
            val totalParts = fileParts.size
            for (part in 2..totalParts) {
                val nextData = fileParts[part] ?: throw Exception("No part $part of file")
                combined += nextData
            }
            outputStream.write(combined)
            success = true
        } catch (e: Exception) {
            Log.e(TAG, "FileOutputStream.write", e)
        } finally {
            outputStream.close()
        }
        // Reset whether or not the write succeeded, so the next file starts from an empty map.
        fileParts = mutableMapOf()
        activity.hideProgress()
        if (success) {
            val uri = Uri.fromFile(file)
            if (uri == null) {
                Log.e(TAG, "Uri by path $file is null")
                activity.showToast(R.string.download_failed_toast_message)
                return
            }
            // Exposes the file as a content uri. The authority must match a FileProvider declared
            // for the app, or getUriForFile throws.
            val fileUri = FileProvider.getUriForFile(context, "com.telvobex.android.mon.webapp.tl.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            // Needed because the intent is started from the application context rather than from
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // lets the viewer read the provider uri
            intent.setDataAndType(fileUri, mimeType.asString)
            // Without an app that views this type the file stays saved and the failure is shown.
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "No viewer for $fileName", e)
                activity.showToast(R.string.download_failed_toast_message)
            }
        }
        else {
            activity.showToast(R.string.download_failed_toast_message)
        }
    }
    /**
     * Writes to the app's external files directory on Android 10 and later, or to the public
     * Downloads directory before that. The result is opened through download.File instead of a
     * FileProvider intent.
     */
    private fun saveAndOpenFileLegacy(activity: MainActivity, filename: String) {
        val context = BaseApplication.context.applicationContext
        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.getExternalFilesDir(null) else Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val fileName = filename.replace("/", "-").replace(":", "-").replace("!", "-").replace("*", "-")
        val file = File(path, fileName)
        try {
            file.createNewFile()
        }
        catch (e: Exception) {
            Log.e(TAG, "File.createNewFile", e)
            fileParts = mutableMapOf()
            activity.hideProgress()
            activity.showToast(R.string.download_failed_toast_message)
            return
        }
        var success = false
        val outputStream = FileOutputStream(file, false)
        try {
            var combined = fileParts[1] ?: throw Exception("No part 1 of file")
            val totalParts = fileParts.size
            for (part in 2..totalParts) {
                val nextData = fileParts[part] ?: throw Exception("No part $part of file")
                combined += nextData
            }
            outputStream.write(combined)
            success = true
        } catch (e: Exception) {
            Log.e(TAG, "FileOutputStream.write", e)
        } finally {
            outputStream.close()
        }
        fileParts = mutableMapOf()
        activity.hideProgress()
        if (success) {
            val uri = Uri.fromFile(file)
            if (uri == null) {
                Log.e(TAG, "Uri by path $file is null")
                activity.showToast(R.string.download_failed_toast_message)
                return
            }
            CoroutineScope(Dispatchers.Main).launch {
                // If from returns null, nothing is opened and no toast is shown.
                com.telvobex.android.mon.webapp.download.File.from(uri)?.open()
            }
        }
        else {
            activity.showToast(R.string.download_failed_toast_message)
        }
    }


    /**
     * Shows progress when the first chunk arrives, that is, when the map is empty. Once the count
     * of distinct part numbers equals totalParts, it saves with the cache-directory writer,
     * without any permission step. For example, with totalParts 3 and parts arriving in the order
     * 2, 1, 3, the save runs after the third chunk. A repeated part number overwrites the earlier
     * chunk and is not counted twice.
     */
    private fun combineFile(activity: MainActivity, base64: String, filename: String, currentPart: Int, totalParts: Int) {
        if (fileParts.keys.size == 0) {
            activity.showProgress()
        }
        // Invalid base64 drops the file's chunks and shows the failure, since success was already
        // reported.
        val decodedData = try {
            Base64.decode(base64, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Base64.decode", e)
            fileParts = mutableMapOf()
            activity.hideProgress()
            activity.showToast(R.string.download_failed_toast_message)
            return
        }
        fileParts[currentPart] = decodedData
        if (fileParts.keys.size == totalParts) {
            saveAndOpenFileModern(activity, filename)
        }
    }


    companion object {
        internal const val TAG = "SaveFileHandler"
    }
}
