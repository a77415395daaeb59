/*
 * Robolectric tests of MainActivity's native side: the bridge object the planner WebView gets as
 * MilkyWayNative, and the permission, location, sensor and intent work behind it. start grants
 * permissions on the shared application, builds a new activity and returns its bridge. Tests then
 * call bridge methods and read the outcome in one of four places: a returned JSON string, the last
 * script the activity evaluated in the WebView, a started intent, or a permission request.
 * answerPermissions answers such a request by calling onRequestPermissionsResult directly. Shadow
 * location and sensor managers feed in the fixes and rotation events.
 */
package uk.co.meltelin.milkyway

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One application for the whole test, so permissions granted in an earlier start stay granted;
     * a test must deny explicitly before starting again without them.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    private fun start(vararg permissions: String): MainActivity.Bridge {
        // Granted before the activity is built, so whatever it checks while starting sees them.
        shadowOf(app).grantPermissions(*permissions)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return shadowOf(web()).getJavascriptInterface("MilkyWayNative") as MainActivity.Bridge
    }

    private fun web() = activity.findViewById<WebView>(R.id.plannerWeb)

    private fun evaluated(): String {
        // Results reach the WebView through posted tasks, so the looper is idled first; an empty
        // string means nothing was evaluated yet.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(web()).lastEvaluatedJavascript ?: ""
    }

    /** Answers the activity's last permission request, as the system dialog would. */
    private fun answerPermissions(vararg granted: Boolean) {
        // The booleans line up by position with the permissions of the latest request; false, true
        // denies the first and grants the second. Nothing is granted on the application itself, so
        // later checks still see the permission missing.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            granted.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
    }

    private fun location(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // Accuracy 8 and altitude 120 reach the page's JSON as 8 and 120, since org.json writes
        // whole numbers without a fraction.
        latitude = lat; longitude = lng; accuracy = 8f; altitude = 120.0; time = System.currentTimeMillis()
    }

    private fun locations() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Test fun startLoadsThePlannerPageWithTheBridge() {
        val bridge = start()
        assertEquals("file:///android_asset/www/index.html", shadowOf(web()).lastLoadedUrl)
        assertEquals("1.0.5", bridge.versionName())
        assertEquals(6, bridge.versionCode())
    }

    @Test fun compassGivesTheTrueBearingAfterARotationEvent() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // The rotation-vector sensor is added before start so the activity finds one to listen to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val bridge = start()
        // Before any event the bridge answers ok false with a reason; these coordinates are also
        // the position the later calls fall back to.
        val before = JSONObject(bridge.trueHeading(-33.9, 18.4, 10.0))
        assertFalse(before.getBoolean("ok"))
        assertEquals("No compass reading yet", before.getString("reason"))

        // Turned 30 degrees anticlockwise about the vertical: the phone points at magnetic 330.
        val half = Math.toRadians(15.0)
        // Quaternion (0, 0, sin 15°, cos 15°) turns about the vertical axis, with half the 30
        // degree angle in each term; the answers are read with no looper idle after it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
            .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat()))
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build())

        // Out of range and NaN coordinates leave Cape Town in use.
        for (answer in listOf(bridge.trueHeading(95.0, 18.4, 0.0), bridge.trueHeading(Double.NaN, 0.0, 0.0))) {
            val json = JSONObject(answer)
            // Declination for the Cape Town position at the current time, the value the app's
            // answer must match.
            val declination = GeomagneticField(-33.9f, 18.4f, 10f, System.currentTimeMillis()).declination.toDouble()
            assertTrue(json.getBoolean("ok"))
            assertEquals(330.0, json.getDouble("magneticBearing"), 0.01)
            assertEquals(declination, json.getDouble("declination"), 0.01)
            // True bearing is magnetic plus declination wrapped into 0 to 360; with declination
            // -25, (330 - 25 + 360) % 360 = 305, and the +360 keeps a sum such as 5 - 25 from
            // going negative.
            assertEquals((330.0 + declination + 360.0) % 360.0, json.getDouble("trueBearing"), 0.01)
            assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, json.getInt("accuracy"))
        }
    }

    @Test fun gpsFixReachesThePage() {
        val bridge = start(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine location is already granted, so the simulated fix goes to the page's MilkyWayOnGps
        // callback; the && guard skips the call when the page defines none.
        bridge.requestGps()
        locations().simulateLocation(location(51.5, -0.12))
        assertEquals("window.MilkyWayOnGps && window.MilkyWayOnGps(" +
            "{\"ok\":true,\"lat\":51.5,\"lng\":-0.12,\"accuracy\":8,\"altitude\":120,\"source\":\"gps\"})", evaluated())
    }

    @Test fun gpsAnswersEachFailure() {
        // A var, because the second half needs a new activity with the permission granted.
        var bridge = start()
        bridge.requestGps()
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // Denying the first requested permission gives the denial message even though the second
        // is granted.
        answerPermissions(false, true)
        assertTrue(evaluated().contains("GPS permission was denied. Search or enter coordinates."))

        bridge = start(Manifest.permission.ACCESS_FINE_LOCATION)
        // The provider is turned off after start, so the app must check it when the request is
        // made.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        bridge.requestGps()
        assertTrue(evaluated().contains("GPS is turned off. Turn it on, or enter coordinates."))

        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bridge.requestGps()
        // Twenty seconds of clock with no fix runs past the app's wait, so the no-fix message is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(evaluated().contains("GPS has no fix yet. Move into the open, or enter coordinates."))
    }

    @Test fun gpsSendsACachedFixAtOnceAndNoTimeoutAfterIt() {
        val bridge = start(Manifest.permission.ACCESS_FINE_LOCATION)
        // A last known fix is sent at once, without waiting for a new one.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.85, 2.35))
        bridge.requestGps()
        assertTrue(evaluated().contains("\"lat\":48.85"))
        // 21 s later the last script is still that fix, so no timeout message followed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(evaluated().contains("\"lat\":48.85"))
    }

    @Test fun webLocationIsGrantedOrAskedFor() {
        val answers = ArrayList<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers.add("$origin $allow $retain") }
        start(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With coarse location granted, the prompt is answered at once: allowed and not retained.
        shadowOf(web()).webChromeClient!!.onGeolocationPermissionsShowPrompt("file://", callback)
        assertEquals(listOf("file:// true false"), answers)

        // Grants on the application persist across start, so the permission is denied explicitly.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        start()
        shadowOf(web()).webChromeClient!!.onGeolocationPermissionsShowPrompt("file://", callback)
        // Without permission, the prompt is left unanswered while the system is asked.
        assertEquals(1, answers.size)
        // Denying both requested permissions answers the waiting prompt with allow false.
        answerPermissions(false, false)
        assertEquals("file:// false false", answers.last())
    }

    @Test fun shareOpensTheChooserWithThePlanLink() {
        start().share("file:///android_asset/www/index.html?lat=54.5&lng=-3")
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser carries the share intent itself as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Milky Way plan", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("file:///android_asset/www/index.html?lat=54.5&lng=-3", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun openSkyViewWithCameraPermission() {
        start(Manifest.permission.CAMERA).openSkyView("{\"azimuth\":180}")
        val opened = shadowOf(activity).nextStartedActivity
        // With the camera allowed, SkyViewActivity opens at once and gets the page's JSON
        // unchanged in the sky extra.
        assertEquals(SkyViewActivity::class.java.name, opened.component!!.className)
        assertEquals("{\"azimuth\":180}", opened.getStringExtra("sky"))
    }

    @Test fun openSkyViewAsksForTheCamera() {
        val bridge = start()
        bridge.openSkyView("{\"azimuth\":90}")
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // nextStartedActivity takes intents off a queue; the permission request was recorded as a
        // started activity, so taking it here leaves the sky view as the next one.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        // Granting opens the sky view with the payload kept from the request.
        answerPermissions(true)
        assertEquals("{\"azimuth\":90}", shadowOf(activity).nextStartedActivity.getStringExtra("sky"))

        bridge.openSkyView("{\"azimuth\":90}")
        // Denial reports the reason to the page's MilkyWayOnSky callback and as a toast, and opens
        // no screen.
        answerPermissions(false)
        val reason = "Camera permission was denied. The map arrow still shows the bearing."
        assertEquals("window.MilkyWayOnSky && window.MilkyWayOnSky({\"ok\":false,\"reason\":\"$reason\"})", evaluated())
        assertEquals(reason, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
