/*
 * Checks a remote JSON manifest for a newer build of the app, downloads the package it names,
 * verifies it and passes it to the system installer. check fetches the manifest on a background
 * thread, then asks the user on the UI thread. download shows a blocking progress dialog while a
 * second thread fetches the file, compares its SHA-256 with the manifest hash and reads the
 * archive's package name and version code. A file that passes goes to offerInstall, which either
 * launches the installer or stores it in pendingFile until resumePendingInstall finds install
 * permission granted.
 */
package uk.co.meltelin.milkyway

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object AppUpdate {
    const val MANIFEST_URL = "https://northlight-gallery.example/downloads/milky-way-planner/manifest.json"
    private const val APK_URL = "https://northlight-gallery.example/downloads/milky-way-planner.apk"
    private const val AUTHORITY = "uk.co.meltelin.milkyway.fileprovider"
    @Volatile private var pendingFile: File? = null

    /**
     * Network work runs on a new Thread, and every dialog it causes is posted back with
     * runOnUiThread. When userAsked is false, an unreachable manifest and an up-to-date build both
     * end silently.
     */
    fun check(activity: Activity, userAsked: Boolean) {
        Thread {
            val manifest = try {
                JSONObject(readText(MANIFEST_URL))
            } catch (_: Exception) {
                // Any exception is handled the same way here, whether it comes from the
                // connection, a non-200 status or malformed JSON.
                if (userAsked) activity.runOnUiThread {
                    message(activity, "Could not reach the Northlight Gallery download.")
                }
                return@Thread
            }

            val code = manifest.optInt("version_code", 0)
            val name = manifest.optString("version_name", "")
            // Lowercasing with Locale.ROOT lets an upper-case hex hash in the manifest still equal
            // the lowercase output of sha256.
            val shaFromManifest = manifest.optString("sha256", "").lowercase(Locale.ROOT)
            // An update is offered only when the manifest sets both available and signed_release,
            // reports a version code above this build's, and gives a 64-character hash, the hex
            // length of SHA-256. A missing field falls back to false, 0 or "" and so fails the test.
            val newer = manifest.optBoolean("available") &&
                manifest.optBoolean("signed_release") &&
                code > BuildConfig.VERSION_CODE &&
                shaFromManifest.length == 64
            if (!newer) {
                if (userAsked) {
                    activity.runOnUiThread {
                        message(
                            activity,
                            "This is the latest version (${BuildConfig.VERSION_NAME})."
                        )
                    }
                }
                return@Thread
            }

            activity.runOnUiThread {
                // The thread may finish after the user has left the screen, and showing a dialog
                // on a finishing activity is skipped.
                if (activity.isFinishing) return@runOnUiThread
                // The Install listener runs on the UI thread, so download can build its progress
                // dialog directly; the whole manifest is passed on so apkUrl can read
                // download_url.
                AlertDialog.Builder(activity)
                    .setTitle("Update Milky Way Planner")
                    .setMessage("Version $name is on Northlight Gallery. Install it now?")
                    .setPositiveButton("Install") { _, _ ->
                        download(activity, shaFromManifest, name, manifest)
                    }
                    .setNegativeButton("Not now", null)
                    .show()
            }
        }.start()
    }

    private fun download(
        activity: Activity,
        expectedSha: String,
        versionName: String,
        manifest: JSONObject
    ) {
        // Not cancelable, so the dialog stays until fail or the success path dismisses it.
        val progress = AlertDialog.Builder(activity)
            .setTitle("Downloading $versionName")
            .setMessage("The file is checked against the published checksum before it opens.")
            .setCancelable(false)
            .create()
        progress.show()

        Thread {
            // The catch covers the download, the hashing and the archive parsing; a failure in any
            // of them shows the same generic message.
            val result = try {
                val file = fetchApk(activity, manifest)
                // A mismatched file is deleted before the user sees anything, so it never reaches
                // the installer.
                if (sha256(file) != expectedSha) {
                    file.delete()
                    fail(activity, progress, "The download did not match the published checksum.")
                    return@Thread
                }

                // A file the package manager cannot parse yields null, which maps to version 0 and
                // a null package name, so packageOk is false.
                val downloaded = archiveInfo(activity, file.absolutePath)
                val downloadedCode = if (downloaded == null) 0L else readVersionCode(downloaded)
                // Even with a matching hash, a package with a different name, or a version code
                // equal to or below this build's, is rejected.
                val packageOk = downloaded?.packageName == activity.packageName &&
                    downloadedCode > BuildConfig.VERSION_CODE
                if (!packageOk) {
                    file.delete()
                    fail(activity, progress, "The download is not a newer Milky Way Planner package.")
                    return@Thread
                }
                file
            } catch (_: Exception) {
                fail(activity, progress, "The update could not be downloaded.")
                return@Thread
            }

            activity.runOnUiThread {
                // The progress dialog is closed before the install step, whether or not the
                // activity is still active.
                if (progress.isShowing) progress.dismiss()
                if (!activity.isFinishing) offerInstall(activity, result)
            }
        }.start()
    }

    private fun offerInstall(activity: Activity, file: File) {
        // From Android O the user must allow this app to install packages; before that no per-app
        // check exists here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingFile = file
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            message(activity, "Allow installs for Milky Way Planner, then return to this app.")
            return
        }
        launch(activity, file)
    }

    /**
     * Returns without clearing pendingFile while permission is still missing, so a later call can
     * try again.
     */
    fun resumePendingInstall(activity: Activity) {
        val file = pendingFile ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) return
        pendingFile = null
        launch(activity, file)
    }

    private fun launch(activity: Activity, file: File) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Without this grant the installer could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
    }

    /**
     * For example, download_url "/downloads/milky-way-planner/v12.apk" yields that path on the
     * fixed host; anything else falls back to APK_URL.
     */
    private fun apkUrl(manifest: JSONObject): String {
        val relative = manifest.optString("download_url", "")
        // Only accept a plain path under the download folder on the same host
        if (relative.startsWith("/downloads/milky-way-planner") &&
            relative.endsWith(".apk") &&
            !relative.contains("..") &&
            !relative.contains("://")
        ) {
            return "https://northlight-gallery.example$relative"
        }
        // With version_code 12 the fallback is APK_URL followed by "?v=12"; a missing code gives
        // "?v=0".
        val version = manifest.optInt("version_code", 0)
        return "$APK_URL?v=$version"
    }

    private fun fetchApk(activity: Activity, manifest: JSONObject): File {
        // Each download overwrites the same file in the cache folder, so only one update file is
        // kept.
        val directory = File(activity.cacheDir, "updates").apply { mkdirs() }
        val output = File(directory, "milky-way-planner.apk")
        val connection = URL(apkUrl(manifest)).openConnection() as HttpURLConnection
        connection.useCaches = false
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        // A redirect is not followed, so a 3xx reply fails the HTTP_OK check below and throws.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("User-Agent", "MilkyWayPlanner/${BuildConfig.VERSION_NAME}")
        try {
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { input ->
                FileOutputStream(output).use { stream -> input.copyTo(stream) }
            }
            return output
        } finally {
            connection.disconnect()
        }
    }

    private fun readText(url: String): String {
        // The current time in the query makes each request URL distinct, alongside disabled caches
        // and the no-cache header.
        val connection = URL("$url?t=${System.currentTimeMillis()}")
            .openConnection() as HttpURLConnection
        connection.useCaches = false
        connection.connectTimeout = 10000
        connection.readTimeout = 15000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("User-Agent", "MilkyWayPlanner/${BuildConfig.VERSION_NAME}")
        return try {
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads in 1 shl 20 = 1,048,576-byte chunks, so memory use stays the same whatever the file
     * size.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits; a byte of -1 formats as "ff", so 32 bytes
        // give the 64 characters check requires.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Android 13 (TIRAMISU) added the PackageInfoFlags overload; older versions use the deprecated
     * int-flags form.
     */
    private fun archiveInfo(activity: Activity, path: String): PackageInfo? {
        val packageManager = activity.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                path,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(path, 0)
        }
    }

    /**
     * longVersionCode exists from Android P; earlier versions only offer the int versionCode,
     * widened here so both branches compare as Long.
     */
    private fun readVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    /**
     * Safe to call from a worker thread, since it posts to the UI thread; the message is dropped
     * if the activity is finishing.
     */
    private fun fail(activity: Activity, progress: AlertDialog, text: String) {
        activity.runOnUiThread {
            if (progress.isShowing) progress.dismiss()
            if (!activity.isFinishing) message(activity, text)
        }
    }

    /**
     * Builds and shows the dialog on the calling thread, so callers must already be on the UI
     * thread.
     */
    private fun message(activity: Activity, text: String) {
        AlertDialog.Builder(activity)
            .setMessage(text)
            .setPositiveButton("OK", null)
            .show()
    }
}
