/*
 * Robolectric tests of SkyViewActivity and its SkyOverlay. launch passes a JSON sky payload: the
 * target's azimuth and altitude, its label, the observer's position, a galactic-plane polyline
 * and, optionally, a photograph frame. The tests check what the overlay parsed and the field of
 * view it derives from Camera2 characteristics. They also check the notes shown when the rotation
 * sensor, the camera permission or the camera is missing, and what the overlay draws for a given
 * phone pose. A pose comes either from a rotation-vector event or from look, which builds the
 * rotation matrix directly and hands it to setPose. Drawing goes into a Recorder, which logs
 * texts, circle radii and line colours while still painting a real bitmap.
 */
package uk.co.meltelin.milkyway

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.SizeF
import android.widget.Button
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SkyViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Sensors added here stay for the rest of the test, so a later launch still sees an earlier
     * one.
     */
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    /** Records what the overlay draws while drawing it into a bitmap. */
    private class Recorder(val bitmap: Bitmap) : Canvas(bitmap) {
        val texts = ArrayList<String>()
        val circles = ArrayList<Float>()
        val lineColours = ArrayList<Int>()
        // Each text is split on newlines, so a multi-line label is matched one line at a time.
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts.addAll(text.split("\n")); super.drawText(text, x, y, paint)
        }
        // Only radii are kept, which is how the marker's 18 and 16 pixel circles are told apart.
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            circles.add(radius); super.drawCircle(cx, cy, radius, paint)
        }
        // The paint's ARGB colour at the moment of each line.
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            lineColours.add(paint.color); super.drawLine(startX, startY, stopX, stopY, paint)
        }
    }

    /**
     * Unit vector in east, north, up terms from degrees: east sin(az)cos(alt), north
     * cos(az)cos(alt), up sin(alt); azimuth 90 at altitude 0 gives (1, 0, 0), and azimuth 180 at
     * 25 gives about (0, -0.906, 0.423).
     */
    private fun vector(azimuth: Double, altitude: Double) = Math.toRadians(azimuth).let { a ->
        Math.toRadians(altitude).let { h -> doubleArrayOf(sin(a) * cos(h), cos(a) * cos(h), sin(h)) }
    }

    /** The target at azimuth 180, altitude 25; the photograph's frame puts the galactic plane across the screen there. */
    private fun payload(frame: Boolean = true) = JSONObject()
        .put("azimuth", 180.0).put("altitude", 25.0).put("above", true).put("label", "Galactic centre")
        .put("lat", -33.9).put("lng", 18.4).put("height", 10.0)
        .put("plane", JSONArray((0..16).map { JSONObject().put("azimuth", 100.0 + it * 10).put("altitude", 25.0).put("above", true) }))
        .apply {
            // x points at the target, y due east on the horizon, and z at azimuth 0, 65 degrees
            // up, which is 90 degrees past the target's altitude; the three are perpendicular unit
            // vectors and x × y = z.
            if (frame) put("frame", JSONObject().put("x", JSONArray(vector(180.0, 25.0)))
                .put("y", JSONArray(vector(90.0, 0.0))).put("z", JSONArray(vector(0.0, 65.0))))
        }.toString()

    /**
     * A back camera with a 4.8 mm lens on a 6.4 by 4.8 mm sensor gives 2 atan(3.2 / 4.8), about
     * 67.4 degrees, and 2 atan(2.4 / 4.8), about 53.1 degrees. Tests that skip this have no back
     * camera, so binding fails.
     */
    private fun addCamera(orientation: Int) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(chars).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.8f))
        shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
    }

    private fun launch(payload: String?, camera: Boolean = true, rotation: Boolean = true): SkyViewActivity {
        // The permission is set either way, since grants from an earlier launch in the same test
        // persist.
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        if (rotation) sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val intent = Intent(app, SkyViewActivity::class.java).apply { payload?.let { putExtra("sky", it) } }
        // Idling after setup runs work the activity posted while starting, before the test reads
        // the overlay.
        return Robolectric.buildActivity(SkyViewActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun overlay(activity: SkyViewActivity) = activity.findViewById<SkyOverlay>(R.id.skyOverlay)

    /** Points the phone's back at a magnetic azimuth and altitude, as Android's rotation matrix says it. */
    private fun SkyOverlay.look(azimuth: Double, altitude: Double) {
        val look = vector(azimuth, altitude)
        // Right lies 90 degrees clockwise from the view on the horizon, and up tilts toward the
        // opposite azimuth by 90 minus the altitude, so all three are perpendicular; at azimuth
        // 180 and altitude 25, up is azimuth 0 at 65 degrees.
        val right = vector(azimuth + 90.0, 0.0)
        val up = vector(azimuth + 180.0, 90.0 - altitude)
        // Element i is row i / 3, column i % 3 of a row-major matrix whose columns are the
        // device's x, y and z axes in world terms; the device's z points out of the screen, so it
        // is the view negated.
        setPose(FloatArray(9) { i -> listOf(right, up, look.map { -it }.toDoubleArray())[i % 3][i / 3].toFloat() })
    }

    private fun draw(overlay: SkyOverlay): Recorder {
        // Declination 0 makes the magnetic pose the true one, and the fixed 1000 by 2000 layout
        // fixes where things land.
        overlay.declination = 0.0
        overlay.layout(0, 0, 1000, 2000)
        // Each call records into a new Recorder, so two draws are checked separately.
        return Recorder(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888)).also { overlay.draw(it) }
    }

    @Test fun skyViewFollowsThePayloadAndTheSensor() {
        addCamera(0)
        val activity = launch(payload())
        val overlay = overlay(activity)
        assertEquals(180.0, overlay.targetAzimuth, 0.0)
        assertEquals(25.0, overlay.targetAltitude, 0.0)
        assertTrue(overlay.targetAbove)
        assertEquals("Galactic centre", overlay.targetLabel)
        assertEquals(GeomagneticField(-33.9f, 18.4f, 10f, System.currentTimeMillis()).declination.toDouble(), overlay.declination, 0.01)
        assertEquals(2 * atan(3.2 / 4.8), overlay.horizontalFov, 1e-6)
        assertEquals(2 * atan(2.4 / 4.8), overlay.verticalFov, 1e-6)
        assertEquals("", overlay.cameraNote)
        assertFalse(overlay.hasPose)
        // An identity rotation is still a pose, and the event's accuracy is copied to the overlay.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)).setValues(floatArrayOf(0f, 0f, 0f, 1f))
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build())
        assertTrue(overlay.hasPose)
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, overlay.accuracy)
        // The payload carries a frame, so the photograph's legend is drawn.
        assertTrue(draw(overlay).texts.contains("See-through Milky Way photograph. Gold is the core."))
        activity.findViewById<Button>(R.id.skyClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun missingOrMalformedPayloadClosesTheScreen() {
        // A missing sky extra, or text that is not JSON, ends the activity at once.
        assertTrue(launch(null).isFinishing)
        assertTrue(launch("{azimuth").isFinishing)
    }

    @Test fun fieldOfViewSwapsForASensorMountedAt90() {
        addCamera(90)
        val overlay = overlay(launch(payload()))
        // Mounted at 90 degrees, the sensor's sides trade places, and so do the two angles.
        assertEquals(2 * atan(2.4 / 4.8), overlay.horizontalFov, 1e-6)
        assertEquals(2 * atan(3.2 / 4.8), overlay.verticalFov, 1e-6)
    }

    @Test fun notesTellWhatIsMissing() {
        addCamera(90)
        // The launch without rotation comes first, because sensors added by launch are never
        // removed and the second launch adds one.
        assertEquals("This phone has no rotation sensor. The marker cannot follow the sky.",
            overlay(launch(payload(), rotation = false)).cameraNote)
        assertEquals("Camera permission is off. The marker still follows the sensors.",
            overlay(launch(payload(), camera = false)).cameraNote)
    }

    @Test fun cameraThatDoesNotStartIsNoted() {
        // No camera was added, so no back lens is found, binding throws, and the note says the
        // camera did not start.
        assertEquals("The camera did not start. The marker still follows the sensors.", overlay(launch(payload())).cameraNote)
    }

    @Test fun overlayWaitsForAPoseThenLinesUpOnTheCore() {
        val overlay = overlay(launch(payload(frame = false)))
        // frame false means no photograph; without a pose the overlay asks for movement and draws
        // no target.
        assertEquals(listOf("Move the phone until the compass is ready."), draw(overlay).texts.filter { it.startsWith("Move") })
        assertFalse(draw(overlay).texts.contains("Galactic centre"))

        // Facing the target at high accuracy gives the label, the lined-up note and the blue
        // equator legend.
        overlay.look(180.0, 25.0)
        overlay.accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
        val lined = draw(overlay)
        assertTrue(lined.texts.containsAll(listOf("Galactic centre", "Core is above the horizon",
            "Lined up on the galactic centre", "Blue line: galactic equator. Gold: the core only.")))
        assertFalse(lined.texts.any { it.startsWith("Compass accuracy is low") })
        // The 18 pixel circle appears when facing the target; facing away below gives a 16 pixel
        // one instead.
        assertTrue(lined.circles.contains(18f))
        // 0xcc7ec8ff exceeds Int.MAX_VALUE, so Kotlin reads it as a Long; toInt keeps its 32 bits
        // to match the stored ARGB Int.
        assertTrue(lined.lineColours.contains(0xcc7ec8ff.toInt()))

        // Looking north puts the target behind the phone, and low accuracy adds the
        // figure-of-eight advice.
        overlay.look(0.0, 25.0)
        overlay.accuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW
        val behind = draw(overlay)
        assertFalse(behind.circles.contains(18f))
        assertTrue(behind.circles.contains(16f))
        assertFalse(behind.texts.contains("Lined up on the galactic centre"))
        assertTrue(behind.texts.contains("Compass accuracy is low. Move the phone in a figure of eight."))
    }

    /**
     * Native graphics make the bitmap hold real pixels, which the checks below read.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun photographShowsTheBandAboveTheHorizon() {
        val overlay = overlay(launch(payload()))
        overlay.look(180.0, 25.0)
        val drawn = draw(overlay)
        assertTrue(drawn.texts.containsAll(listOf("See-through Milky Way photograph. Gold is the core.", "Picture: NASA SVS, ESA/Gaia.")))
        // With a photograph, the blue equator line is not drawn.
        assertFalse(drawn.lineColours.contains(0xcc7ec8ff.toInt()))
        // The band crosses the screen's middle; 14 degrees above it the sky is clear.
        assertTrue(Color.alpha(drawn.bitmap.getPixel(900, 1000)) > 0)
        // 0 is a fully transparent pixel, so nothing was painted there.
        assertEquals(0, drawn.bitmap.getPixel(900, 600))
    }
}
