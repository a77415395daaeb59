package uk.co.meltelin.milkyway

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import org.json.JSONObject
import kotlin.math.atan

/**
 * Live view: rear camera as the backdrop with the marker drawn by SkyOverlay. This class only
 * feeds the overlay: the rotation-vector sensor, the camera feed, the camera's field of view and
 * the target handed over as JSON in [EXTRA_SKY].
 */
class SkyViewActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var overlay: SkyOverlay
    private var sensorManager: SensorManager? = null
    private var rotation: Sensor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A pointing screen must survive the gap between the user looking down at it and back up.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_sky)

        overlay = findViewById(R.id.skyOverlay)
        findViewById<Button>(R.id.skyClose).setOnClickListener { finish() }

        readTarget(intent.getStringExtra(EXTRA_SKY))
        readFov()

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        rotation = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotation == null) {
            // No sensor means the marker can never move, which is a different answer from a
            // permission problem and worth telling apart.
            overlay.cameraNote = "This phone has no rotation sensor. The marker cannot follow the sky."
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else if (rotation != null) {
            overlay.cameraNote = "Camera permission is off. The marker still follows the sensors."
        }
    }

    override fun onResume() {
        super.onResume()
        val sensor = rotation
        val manager = sensorManager
        if (sensor != null && manager != null) {
            // Listening only between resume and pause keeps the sensor off while the screen is
            // hidden.
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    override fun onPause() {
        sensorManager?.unregisterListener(this)
        super.onPause()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        val matrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        // Pass the accuracy down with the pose.
        overlay.accuracy = event.accuracy
        overlay.setPose(matrix)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        overlay.accuracy = accuracy
        // An accuracy change arrives without a new pose, so the redraw is requested here.
        overlay.invalidate()
    }

    private fun readTarget(raw: String?) {
        val json = try {
            // A missing extra and malformed JSON both fail to parse and both close the activity.
            JSONObject(raw ?: "")
        } catch (e: Exception) {
            // Without a target there is nothing to show.
            finish()
            return
        }

        overlay.targetAzimuth = json.optDouble("azimuth", 0.0)
        overlay.targetAltitude = json.optDouble("altitude", 0.0)
        // The default reads back the altitude set on the line above, so these two lines must keep
        // this order.
        overlay.targetAbove = json.optBoolean("above", overlay.targetAltitude > 0.0)
        overlay.targetLabel = json.optString("label", "Galactic centre")

        // Declination converts the sensor's magnetic heading to a true heading, and depends on
        // where the observer is and when.
        val lat = json.optDouble("lat", 54.5)
        val lng = json.optDouble("lng", -3.0)
        val geo = GeomagneticField(
            lat.toFloat(), lng.toFloat(), json.optDouble("height", 0.0).toFloat(),
            System.currentTimeMillis()
        )
        overlay.declination = geo.declination.toDouble()

        // The frame and plane are taken from the JSON rather than recomputed here.
        json.optJSONObject("frame")?.let { f ->
            overlay.setFrame(readVector(f, "x"), readVector(f, "y"), readVector(f, "z"))
        }
        val plane = json.optJSONArray("plane")
        val points = ArrayList<DoubleArray>()
        if (plane != null) {
            for (i in 0 until plane.length()) {
                // Entries that are not objects are skipped rather than failing the whole plane.
                val p = plane.optJSONObject(i) ?: continue
                points.add(
                    doubleArrayOf(
                        p.optDouble("azimuth"),
                        p.optDouble("altitude"),
                        if (p.optBoolean("above")) 1.0 else 0.0
                    )
                )
            }
        }
        overlay.setPlane(points)
    }

    private fun readVector(obj: JSONObject, key: String): DoubleArray {
        val array = obj.optJSONArray(key) ?: return DoubleArray(0)
        // Short or missing vectors come back empty rather than padded.
        if (array.length() < 3) return DoubleArray(0)
        return doubleArrayOf(array.optDouble(0), array.optDouble(1), array.optDouble(2))
    }

    /**
     * Read the rear camera's field of view from its focal length and physical sensor size rather
     * than assuming one.
     */
    private fun readFov() {
        val manager = getSystemService(CAMERA_SERVICE) as CameraManager
        var rear: String? = null
        for (id in manager.cameraIdList) {
            val lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            // The first back-facing camera found is the one measured.
            if (lens == CameraCharacteristics.LENS_FACING_BACK) {
                rear = id
                break
            }
        }
        if (rear == null) return

        val chars = manager.getCameraCharacteristics(rear)
        val focals = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: return
        // Only the first listed focal length is used.
        val focal = focals.firstOrNull() ?: return
        val size = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return

        // A sensor mounted at 90 or 270 degrees has its axes swapped relative to the screen.
        val orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        // Angles come out in radians. A 6.4 mm wide sensor behind a 4.8 mm lens gives 2 × atan(3.2
        // / 4.8) ≈ 1.18 rad, about 67°.
        val horizontal = 2.0 * atan((size.width / 2.0) / focal.toDouble())
        val vertical = 2.0 * atan((size.height / 2.0) / focal.toDouble())
        val rotated = orientation == 90 || orientation == 270

        // The sensor's width runs along the screen's height when it is mounted at 90 or 270
        // degrees, so the two angles trade places.
        overlay.horizontalFov = if (rotated) vertical else horizontal
        overlay.verticalFov = if (rotated) horizontal else vertical
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the view lookup and overlay updates happen on
        // the UI thread.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(findViewById<PreviewView>(R.id.skyCamera).surfaceProvider)
                // Clears any earlier binding so a repeat call does not stack a second preview.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            } catch (e: Exception) {
                // A camera that fails to bind degrades to the sensor-only view; say so, unless the
                // no-sensor note already stands.
                if (rotation != null) overlay.cameraNote = "The camera did not start. The marker still follows the sensors."
                overlay.invalidate()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    companion object {
        const val EXTRA_SKY = "sky"
    }
}
