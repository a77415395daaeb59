/*
 * Hosts a bundled web page in a WebView and supplies it with device data: a compass heading from
 * the rotation-vector sensor, one-shot GPS fixes, and handling for the camera and location
 * permissions. The page calls native code through the Bridge object, exposed as MilkyWayNative.
 * Native code sends results back by running JavaScript that calls window.MilkyWayOnGps or
 * window.MilkyWayOnSky, if the page has defined them. While the activity is resumed, sensor events
 * keep magneticBearing and trueBearing current, and trueBearing adds the magnetic declination for
 * the last known position. Permission requests are asynchronous, so the waiting action is parked
 * in fields and resumed in the launcher callbacks, which are registered as property initialisers
 * before the activity starts.
 */
package uk.co.meltelin.milkyway

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import org.json.JSONObject

class MainActivity : AppCompatActivity(), SensorEventListener {
    private lateinit var webView: WebView
    private var sensorManager: SensorManager? = null
    private var rotation: Sensor? = null
    private var locationManager: LocationManager? = null
    /**
     * Both bearings stay null until the first rotation event arrives, and until then trueHeading
     * answers "No compass reading yet".
     */
    private var magneticBearing: Double? = null
    private var trueBearing: Double? = null
    /**
     * Overwritten both by each sensor event and by onAccuracyChanged, so it holds whichever
     * arrived last.
     */
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
    /**
     * The position used for declination. It is updated by deliverGps and by in-range coordinates
     * passed to trueHeading, and these defaults apply until then.
     */
    private var lastLat = 54.5
    private var lastLng = -3.0
    private var lastHeight = 0f
    private var gpsListening = false
    /**
     * Tells gpsTimeout whether any fix, including a recent cached one, was sent for the current
     * request.
     */
    private var gpsDelivered = false
    /**
     * Marks that the location-permission result must continue into startGps, not only answer a
     * WebView geolocation prompt.
     */
    private var waitingForGps = false
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null
    /**
     * Holds the sky-view payload while camera permission is being asked for.
     */
    private var pendingSky: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Takes only the first update: it stops listening and then forwards the fix, so each request
     * yields one live fix.
     */
    private val gpsListener = LocationListener { location ->
        stopGps()
        deliverGps(location)
    }
    /**
     * Fires 20 s after startGps. stopGps removes it, so it runs only if no live fix arrived first,
     * and it reports an error only if nothing was delivered at all.
     */
    private val gpsTimeout = Runnable {
        stopGps()
        if (!gpsDelivered) deliverGpsError("GPS has no fix yet. Move into the open, or enter coordinates.")
    }
    /**
     * The payload is cleared before acting, so a later result cannot reuse it. The sky view opens
     * only when permission is granted and a payload is waiting.
     */
    private val cameraPermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pendingSky
        pendingSky = null
        if (granted && action != null) openSky(action)
        else tellSky("Camera permission was denied. The map arrow still shows the bearing.")
    }

    /**
     * Serves two callers. The WebView prompt is satisfied by either fine or coarse location, but
     * the GPS path continues only with fine, because startGps requires it.
     */
    private val locationPermission: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val ok = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // geoCallback is null when the request came from startGps, and the ?. call then does
        // nothing.
        geoCallback?.invoke(geoOrigin, ok, false)
        geoCallback = null
        geoOrigin = null
        if (waitingForGps) {
            waitingForGps = false
            if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) startGps()
            else deliverGpsError("GPS permission was denied. Search or enter coordinates.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        rotation = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        window.statusBarColor = 0xFF0E141B.toInt()
        window.navigationBarColor = 0xFF0E141B.toInt()
        webView = findViewById(R.id.plannerWeb)
        webView.setBackgroundColor(0xFF0E141B.toInt())
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        // The page can read the app version from navigator.userAgent.
        webView.settings.userAgentString += " MilkyWayPlanner/${BuildConfig.VERSION_NAME}"
        // Page scripts can call the @JavascriptInterface methods of Bridge; they run on a WebView
        // thread, not the main thread.
        webView.addJavascriptInterface(Bridge(), "MilkyWayNative")
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // If either location permission is already held, the prompt is answered at once.
            // Otherwise the callback is kept until locationPermission returns. A retain value of
            // false means the WebView does not remember the grant.
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                geoOrigin = origin
                geoCallback = callback
                val fine = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val coarse = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (fine || coarse) {
                    callback?.invoke(origin, true, false)
                    geoCallback = null
                } else locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        webView.loadUrl("file:///android_asset/www/index.html")
        webView.postDelayed({ AppUpdate.check(this, userAsked = false) }, 1500)
    }

    override fun onResume() {
        super.onResume()
        // The listener exists only while the activity is resumed, so while paused the bearings
        // keep their last values.
        rotation?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        AppUpdate.resumePendingInstall(this)
    }

    override fun onPause() {
        sensorManager?.unregisterListener(this)
        // Cancels any GPS request in progress and its timeout, and the page receives no result for
        // that request.
        stopGps()
        super.onPause()
    }

    private fun startGps() {
        val manager = locationManager ?: return
        // Without fine permission, asks for it and sets waitingForGps, so the permission callback
        // calls startGps again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            waitingForGps = true
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            deliverGpsError("GPS is turned off. Turn it on, or enter coordinates.")
            return
        }
        // Reset before stopGps clears the previous listener and timeout, so repeated requestGps
        // calls don't stack.
        gpsDelivered = false
        stopGps()
        val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        // A cached fix less than 2 minutes old is sent at once, and listening still starts, so the
        // page may then receive a second, live fix. For example, a 90 s old fix is sent
        // immediately and a live one follows.
        if (last != null && System.currentTimeMillis() - last.time < 120000L) deliverGps(last)
        gpsListening = true
        // A 1000 ms minimum interval and 0 m minimum distance, although gpsListener stops after
        // the first update.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsListener)
        mainHandler.postDelayed(gpsTimeout, 20000L)
    }

    private fun stopGps() {
        mainHandler.removeCallbacks(gpsTimeout)
        if (!gpsListening) return
        locationManager?.removeUpdates(gpsListener)
        gpsListening = false
    }

    private fun deliverGps(location: Location) {
        gpsDelivered = true
        lastLat = location.latitude
        lastLng = location.longitude
        // Altitude is replaced only when present; otherwise the previous lastHeight stays.
        if (location.hasAltitude()) lastHeight = location.altitude.toFloat()
        val result = JSONObject()
        result.put("ok", true)
        result.put("lat", location.latitude)
        result.put("lng", location.longitude)
        // Missing accuracy or altitude is sent as JSON null rather than left out.
        result.put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else JSONObject.NULL)
        result.put("altitude", if (location.hasAltitude()) location.altitude else JSONObject.NULL)
        result.put("source", "gps")
        sendGps(result)
    }

    private fun deliverGpsError(reason: String) {
        val result = JSONObject()
        result.put("ok", false)
        result.put("reason", reason)
        sendGps(result)
    }

    private fun openSky(payload: String) {
        startActivity(Intent(this, SkyViewActivity::class.java).putExtra(SkyViewActivity.EXTRA_SKY, payload))
    }

    private fun tellSky(reason: String) {
        val result = JSONObject()
        result.put("ok", false)
        result.put("reason", reason)
        // The JSON text is embedded directly as a JavaScript object literal, and the && guard
        // skips the call when the page has no handler.
        val script = "window.MilkyWayOnSky && window.MilkyWayOnSky($result)"
        // Posting runs the evaluation on the UI thread whichever thread called.
        webView.post { webView.evaluateJavascript(script, null) }
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
    }

    private fun sendGps(payload: JSONObject) {
        val script = "window.MilkyWayOnGps && window.MilkyWayOnGps($payload)"
        webView.post { webView.evaluateJavascript(script, null) }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        val matrix = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        // orientation[0] is the azimuth in radians from -π to π, so magneticBearing ranges from
        // -180 to 180 degrees and is not wrapped here.
        SensorManager.getOrientation(matrix, orientation)
        magneticBearing = Math.toDegrees(orientation[0].toDouble())
        accuracy = event.accuracy
        // Declination is recomputed from the stored position on every event. For example, magnetic
        // -10 with declination -2 gives -12, which wraps to 348.
        val field = GeomagneticField(lastLat.toFloat(), lastLng.toFloat(), lastHeight, System.currentTimeMillis())
        trueBearing = wrap(magneticBearing!! + field.declination)
    }

    override fun onAccuracyChanged(sensor: Sensor?, value: Int) { accuracy = value }

    inner class Bridge {
        /**
         * Coordinates are stored only when both are in range, and height is stored along with
         * them. A call with lat 95 keeps the previous position. trueBearing comes from the latest
         * sensor event, while declination here uses the position just set.
         */
        @JavascriptInterface fun trueHeading(lat: Double, lng: Double, height: Double): String {
            if (lat in -90.0..90.0 && lng in -180.0..180.0) {
                lastLat = lat
                lastLng = lng
                lastHeight = height.toFloat()
            }
            val magnetic = magneticBearing
            val heading = trueBearing
            val response = JSONObject()
            // A device without a rotation-vector sensor never gets past this check.
            if (rotation == null || magnetic == null || heading == null) {
                response.put("ok", false)
                response.put("reason", "No compass reading yet")
                return response.toString()
            }
            val field = GeomagneticField(lastLat.toFloat(), lastLng.toFloat(), lastHeight, System.currentTimeMillis())
            response.put("ok", true)
            response.put("trueBearing", heading)
            response.put("magneticBearing", wrap(magnetic))
            response.put("declination", field.declination)
            response.put("accuracy", accuracy)
            response.put("version", BuildConfig.VERSION_NAME)
            return response.toString()
        }
        @JavascriptInterface fun share(url: String) {
            // The URL is shared as plain text through the system chooser, which must start on the
            // UI thread.
            val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, url) }
            runOnUiThread { startActivity(Intent.createChooser(send, "Share Milky Way plan")) }
        }
        /**
         * startGps touches the location manager and permission launcher, so it is moved onto the
         * UI thread.
         */
        @JavascriptInterface fun requestGps() { runOnUiThread { startGps() } }
        @JavascriptInterface fun checkForUpdate() { AppUpdate.check(this@MainActivity, userAsked = true) }
        @JavascriptInterface fun versionName() = BuildConfig.VERSION_NAME
        @JavascriptInterface fun versionCode() = BuildConfig.VERSION_CODE
        /**
         * The payload is stored before the permission check so that the camera-permission callback
         * can open it later, and it is cleared when permission is already held.
         */
        @JavascriptInterface fun openSkyView(payload: String) {
            runOnUiThread {
                pendingSky = payload
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    pendingSky = null
                    openSky(payload)
                } else cameraPermission.launch(Manifest.permission.CAMERA)
            }
        }
    }

    // Normalises an angle in degrees into [0, 360)
    private fun wrap(value: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -30 becomes -30 and then 330, while 725
        // becomes 5.
        var result = value % 360.0
        if (result < 0.0) result += 360.0
        return result
    }
}
