/*
 * Robolectric tests drive MainActivity's update check against a local HTTPS server that serve
 * fills with a manifest and APK files. The check runs two ways: on a timer, or when the page asks
 * through the MilkyWayNative bridge. Each test writes a manifest first: by default version code 7,
 * signed, with the SHA-256 of the built release APK. It then lets the app's background threads run
 * while nextDialog idles the main looper until a new AlertDialog shows. The dialog's message is
 * the outcome compared: an offer, the prompt to allow installs, a refusal, or the latest-version
 * note. The activity is built with the test instance, but its automatic check waits on the
 * looper's clock, so serve can run before automaticCheck lets it fire.
 */
package uk.co.meltelin.milkyway

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import updateserver.UpdateServer
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration

/** The update jobs against the update server's stand-in, which serves a temporary downloads folder. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private var server: HttpsServer? = null
    /**
     * JUnit makes a new test instance for each test, so every test starts with its own activity;
     * checksSayWhyNothingIsOffered replaces it to get a new automatic check each round.
     */
    private var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    /**
     * The release file and its checksum are read when the instance is made, so a missing
     * target/milky-way-planner-1.0.6.apk fails every test before it runs.
     */
    private val release = File("target/milky-way-planner-1.0.6.apk")
    private val releaseSha = sha256(release)

    /**
     * stop(0) closes at once without waiting on open exchanges; with no server yet it does
     * nothing, and serve calls it too so port 443 is free before the next server binds.
     */
    @After fun stop() = server?.stop(0) ?: Unit

    /**
     * Lower-case hex, two digits a byte: Java's %x takes a negative Byte as unsigned, so -1
     * becomes ff and 10 becomes 0a, giving 64 characters.
     */
    private fun sha256(file: File) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * Version code 7 is one above the installed build's 6, so the defaults describe a newer signed
     * release whose sha256 matches the release file; each test changes one field to make its case.
     */
    private fun manifest(code: Int = 7, signed: Boolean = true, sha: String = releaseSha) = JSONObject()
        .put("available", true).put("signed_release", signed).put("version_code", code)
        .put("version_name", "1.0.6").put("sha256", sha)

    /** Serves the manifest and each apk at its path under /downloads/, in place of what was served. */
    private fun serve(manifest: JSONObject, vararg apks: Pair<String, File>) {
        // Stopping first frees the port, so each call replaces what an earlier call served.
        stop()
        // A new folder per call keeps files served earlier from showing up again.
        val downloads = folder.newFolder()
        File(downloads, "milky-way-planner").mkdirs()
        File(downloads, "milky-way-planner/manifest.json").writeText(manifest.toString())
        // copyTo makes missing parent folders, so nested paths such as
        // milky-way-planner/releases/1.0.6.apk work.
        for ((path, apk) in apks) apk.copyTo(File(downloads, path))
        server = UpdateServer.start(downloads.toPath(), Path.of("target/northlight.p12"), 443)
    }

    /**
     * Runs only tasks already due; the clock does not move, so delayed tasks such as the automatic
     * check stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Waits for a dialog newer than [previous], past the download's progress dialog, while the update
     * threads post to the main thread.
     */
    private fun nextDialog(previous: AlertDialog?): AlertDialog {
        // Up to 1000 rounds of about 10 ms, so roughly ten seconds before giving up.
        repeat(1000) {
            idle()
            // A dialog counts only if it is not the one passed in and is still showing; the
            // progress dialog is passed over by its message, so the wait lasts until the download
            // ends.
            latest()?.let { if (it !== previous && it.isShowing && !message(it).startsWith("The file is checked")) return it }
            Thread.sleep(10)
        }
        throw AssertionError("no dialog")
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    /**
     * Looked up on each call from the current activity, so it follows a controller rebuilt within
     * a test.
     */
    private fun bridge() = shadowOf(activity.findViewById<WebView>(R.id.plannerWeb))
        .getJavascriptInterface("MilkyWayNative") as MainActivity.Bridge

    private fun askedCheck(): String {
        // Taken before the call so nextDialog can tell the answer from a dialog that was already
        // up.
        val before = latest()
        bridge().checkForUpdate()
        return message(nextDialog(before))
    }

    /** Starts the automatic check, 1.5 s after the start. */
    private fun automaticCheck() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

    /** Waits out a check that should stay silent. */
    private fun assertSilent() {
        val before = latest()
        // About two seconds of idling; assertSame then shows that no dialog at all appeared.
        repeat(200) { idle(); Thread.sleep(10) }
        assertSame(before, latest())
    }

    /** Accepts the offer and returns what the download ends with. */
    private fun install(): String {
        val before = latest()
        bridge().checkForUpdate()
        val offer = nextDialog(before)
        // The positive button starts the download; the dialog after the offer, past the progress
        // one, is the result.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return message(nextDialog(offer))
    }

    @Test fun updateDownloadsAndOpensTheInstaller() {
        serve(manifest(), "milky-way-planner.apk" to release)
        automaticCheck()
        val offer = nextDialog(null)
        assertEquals("Update Milky Way Planner", shadowOf(offer).title)
        assertEquals("Version 1.0.6 is on Northlight Gallery. Install it now?", message(offer))
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Installs from unknown sources are not yet allowed for the app, so accepting sends the
        // user to that setting instead of the installer.
        assertEquals("Allow installs for Milky Way Planner, then return to this app.", message(nextDialog(offer)))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:uk.co.meltelin.milkyway"), settings.data)

        // Resuming while the permission is still missing starts nothing.
        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, the next resume opens the installer on the downloaded file.
        controller.pause().resume()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The file is shared through the app's FileProvider from its updates folder, and the read
        // grant on the intent lets the installer open it.
        assertEquals("content://uk.co.meltelin.milkyway.fileprovider/updates/milky-way-planner.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Read back through the content URI, the bytes equal the release, so the download was
        // stored whole.
        assertArrayEquals(release.readBytes(), activity.contentResolver.openInputStream(installer.data)!!.readBytes())
        // A later resume does not open the installer a second time.
        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun checksSayWhyNothingIsOffered() {
        val latest = "This is the latest version (1.0.5)."
        // Four cases: no server, a version code equal to the installed 6, an unsigned release, and
        // a 63-character checksum.
        for (manifest in listOf(null, manifest(code = 6), manifest(signed = false), manifest(sha = releaseSha.drop(1)))) {
            // null serves nothing and must come first, because a server once started stays up for
            // the later rounds.
            manifest?.let { serve(it) }
            // A new activity per round gives a new automatic check, which must stay silent in
            // every case before the asked check explains.
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            automaticCheck()
            assertSilent()
            assertEquals(if (manifest == null) "Could not reach the Northlight Gallery download." else latest, askedCheck())
        }
    }

    @Test fun downloadsThatDoNotMatchAreRefused() {
        // A 64-character digest that differs from the release's, so the download fails the
        // checksum comparison.
        serve(manifest(sha = "0".repeat(64)), "milky-way-planner.apk" to release)
        assertEquals("The download did not match the published checksum.", install())
        // A refused download leaves no file in the cache's updates folder.
        assertFalse(File(activity.cacheDir, "updates/milky-way-planner.apk").exists())

        val current = File("target/app.apk")
        // This package's checksum is published correctly, so the refusal here comes from checking
        // the package itself.
        serve(manifest(sha = sha256(current)), "milky-way-planner.apk" to current)
        assertEquals("The download is not a newer Milky Way Planner package.", install())
        assertFalse(File(activity.cacheDir, "updates/milky-way-planner.apk").exists())
    }

    @Test fun downloadAddressComesFromTheManifestOrFallsBack() {
        val allow = "Allow installs for Milky Way Planner, then return to this app."
        // A download_url given as a path is taken on the same server, and the APK is served only
        // at that nested path.
        serve(manifest().put("download_url", "/downloads/milky-way-planner/releases/1.0.6.apk"),
            "milky-way-planner/releases/1.0.6.apk" to release)
        assertEquals(allow, install())

        // The APK is served only at the default path, so success shows the download came from
        // there and not from the other host.
        serve(manifest().put("download_url", "https://elsewhere.example/downloads/milky-way-planner.apk"),
            "milky-way-planner.apk" to release)
        assertEquals(allow, install())
    }
}
