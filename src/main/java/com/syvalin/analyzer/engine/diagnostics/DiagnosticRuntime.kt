/*
 * Keeps a bounded, newest-first list of diagnostic events in memory, mirrors it as a JSON array in
 * shared preferences, and renders it as text for manual sharing. initialize must run first: it
 * opens storage, builds the device summary, reloads saved events and moves to the IDLE stage.
 * Before that, capture still works but nothing is saved. Stage changes and source starts feed a
 * capped breadcrumb trail that each captured event copies, and begin starts a fresh session id and
 * trail. Every public entry point is synchronized on the object, which guards the shared stage,
 * session, device, crumbs and recent state.
 */
package com.syvalin.analyzer.engine.diagnostics

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Bounded, local diagnostics log, persisted in shared preferences and exported as plain text. */
object DiagnosticRuntime {
    private const val KEY = "events"
    private const val MAX_EVENTS = 40
    private const val MAX_FRAMES = 100
    private const val MAX_FRAME_BYTES = 500
    private const val MAX_DEVICE_BYTES = 2_000
    private const val MAX_CRUMBS = 24
    private const val MAX_STORAGE_BYTES = 240_000
    /**
     * Newest event first, at most MAX_EVENTS entries; decode and persist keep this order.
     */
    private val mutableEvents = MutableStateFlow<List<DiagnosticEvent>>(emptyList())
    val events = mutableEvents.asStateFlow()
    private val mutableStorageFailure = MutableStateFlow(false)
    val storageFailure = mutableStorageFailure.asStateFlow()
    /**
     * Stays null until initialize, and persist returns without writing while it is null.
     */
    private var prefs: SharedPreferences? = null
    private var stage = DiagnosticStage.STARTUP
    private var session = UUID.randomUUID().toString().take(8)
    private var device = "runtime not initialized"
    private val crumbs = ArrayDeque<String>()
    /**
     * Maps an event signature to the time in milliseconds it was last captured, for duplicate
     * suppression.
     */
    private val recent = LinkedHashMap<String, Long>()

    @Synchronized
    fun initialize(context: Context) {
        // A second call returns here, so storage, device text and loaded events are set up only
        // once.
        if (prefs != null) return
        prefs = context.getSharedPreferences("analyzer_diagnostics_v1", Context.MODE_PRIVATE)
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        device = "app=${context.packageName}; version=${info.versionName}; code=${PackageInfoCompat.getLongVersionCode(info)}; " +
            "model=${Build.MANUFACTURER} ${Build.MODEL}; Android=${Build.VERSION.RELEASE}; API=${Build.VERSION.SDK_INT}; " +
            "build=${Build.ID}"
        // Tabs and line breaks become spaces so the device summary stays on one line in the
        // export.
        device = device.replace(Regex("[\\r\\n\\t]"), " ").take(600)
        // An oversized blob, malformed JSON or an unknown enum name throws here, which sets the
        // failure flag and leaves the event list empty.
        runCatching {
            val raw = prefs?.getString(KEY, "[]") ?: "[]"
            require(raw.length <= MAX_STORAGE_BYTES)
            val arr = JSONArray(raw)
            mutableEvents.value = (0 until minOf(arr.length(), MAX_EVENTS)).map { decode(arr.getJSONObject(it)) }
        }.onFailure { mutableStorageFailure.value = true }
        stage(DiagnosticStage.IDLE)
        refreshContext(context)
    }

    @Synchronized
    fun refreshContext(context: Context) {
        // Drops any earlier permissions and sensors suffix so repeated calls replace it rather
        // than append. Without the delimiter the whole string is kept.
        val consentAgnostic = device.substringBefore("; permissions=")
        val permissions = listOf(
            "mic" to Manifest.permission.RECORD_AUDIO,
            "camera" to Manifest.permission.CAMERA,
            "location" to Manifest.permission.ACCESS_FINE_LOCATION
        ).plus(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
            "btScan" to Manifest.permission.BLUETOOTH_SCAN,
            "btConnect" to Manifest.permission.BLUETOOTH_CONNECT
        ) else emptyList()).joinToString(",") { (name, permission) ->
            "$name=${context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED}"
        }
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensorTypes = listOf(
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_LIGHT,
            Sensor.TYPE_PRESSURE,
            Sensor.TYPE_PROXIMITY,
            Sensor.TYPE_AMBIENT_TEMPERATURE
        )
        // Each entry is the numeric sensor type with its limits, or for example "5:absent" when
        // there is no default sensor of that type.
        val sensors = sensorTypes.joinToString(",") { type ->
            manager?.getDefaultSensor(type)?.let {
                "$type:minUs=${it.minDelay}:res=${it.resolution}:range=${it.maximumRange}"
            } ?: "$type:absent"
        }
        device = "$consentAgnostic; permissions=$permissions; sensors=$sensors".take(MAX_DEVICE_BYTES)
    }

    @Synchronized
    fun begin(next: DiagnosticStage) {
        // A new session id means events captured later no longer match older ones in the duplicate
        // check.
        session = UUID.randomUUID().toString().take(8)
        crumbs.clear()
        recent.clear()
        stage(next)
    }

    @Synchronized
    fun stage(next: DiagnosticStage) {
        stage = next
        breadcrumb("stage=$next")
    }

    @Synchronized
    fun sourceStarted(id: String) = breadcrumb("start=${DiagnosticPrivacy.source(id)}")

    /**
     * Only called from synchronized methods. It keeps the newest MAX_CRUMBS entries and drops the
     * oldest.
     */
    private fun breadcrumb(value: String) {
        crumbs.addLast(value)
        while (crumbs.size > MAX_CRUMBS) crumbs.removeFirst()
    }

    @Synchronized
    fun capture(
        code: DiagnosticCode,
        source: String,
        error: Throwable? = null,
        nativeCode: Int? = null
    ): DiagnosticEvent {
        val safeSource = DiagnosticPrivacy.source(source)
        val frames = DiagnosticPrivacy.frames(error)
        // The signature includes the first frame, but the reuse lookup below compares only code,
        // source, stage, native code and session.
        val signature = "${code.code}:$safeSource:$stage:$nativeCode:${frames.firstOrNull()}"
        val now = System.currentTimeMillis()
        // With no earlier entry the difference is the whole epoch time and falls outside the
        // range. Example: last seen at 1000, now 20000, difference 19000, so a matching event is
        // reused.
        if (now - (recent[signature] ?: 0L) in 0..30_000) {
            mutableEvents.value.firstOrNull {
                it.code == code && it.source == safeSource && it.stage == stage && it.nativeCode == nativeCode && it.session == session
            }?.let { return it }
        }
        recent[signature] = now
        // Past 200 signatures the whole map is emptied, so duplicate suppression starts again from
        // nothing.
        if (recent.size > 200) recent.clear()
        val event = DiagnosticEvent(
            id = UUID.randomUUID().toString().take(8).uppercase(),
            code = code,
            source = safeSource,
            stage = stage,
            timestamp = now,
            session = session,
            device = device,
            exceptionType = DiagnosticPrivacy.type(error),
            frames = frames,
            breadcrumbs = crumbs.toList(),
            nativeCode = nativeCode
        )
        // Prepends the new event and cuts the oldest beyond 40.
        mutableEvents.value = (listOf(event) + mutableEvents.value).take(MAX_EVENTS)
        persist()
        return event
    }

    @Synchronized
    fun clear() {
        // Only events and signatures are reset. The session, stage and breadcrumbs stay as they
        // are.
        mutableEvents.value = emptyList()
        recent.clear()
        persist()
    }

    @Synchronized
    fun export(): String = buildString {
        appendLine("ANALYZER — diagnostyka v1 (lokalna, udostępniana ręcznie)")
        appendLine(device)
        appendLine("Brak nagrań, obrazu, SSID/MAC, lokalizacji, listy aplikacji, haseł i komunikatów wyjątków.")
        // Adds a notice line when the last load or save failed.
        if (storageFailure.value) appendLine("PKW-E402 — zapis/odczyt dziennika niepotwierdzony")
        if (events.value.isEmpty()) appendLine("Brak zarejestrowanych zdarzeń.")
        events.value.forEach {
            appendLine()
            append(it.exportText())
        }
    }

    private fun persist() {
        val store = prefs ?: return
        var serialized = persistSerialized()
        // Removes the oldest event each pass until the JSON fits or a single event is left, and
        // that one is written even if it is still too long.
        while (serialized.length > MAX_STORAGE_BYTES && events.value.size > 1) {
            mutableEvents.value = events.value.dropLast(1)
            serialized = persistSerialized()
        }
        // commit returns false on a failed write, and an exception also counts as false, so either
        // case raises the failure flag.
        val saved = runCatching { store.edit().putString(KEY, serialized).commit() }.getOrDefault(false)
        mutableStorageFailure.value = !saved
    }

    private fun persistSerialized() = JSONArray().apply {
        events.value.forEach { put(encode(it)) }
    }.toString()

    private fun encode(e: DiagnosticEvent) = JSONObject().apply {
        put("id", e.id); put("code", e.code.name); put("source", e.source); put("stage", e.stage.name)
        put("timestamp", e.timestamp); put("session", e.session); put("device", e.device); put("type", e.exceptionType)
        put("native", e.nativeCode ?: JSONObject.NULL); put("frames", JSONArray(e.frames)); put("crumbs", JSONArray(e.breadcrumbs))
    }

    private fun decodeStrings(obj: JSONObject, name: String, max: Int): List<String> {
        val arr = obj.getJSONArray(name)
        // Caps both the number of entries and the length of each string, so a tampered or
        // oversized store cannot grow an event.
        return (0 until minOf(arr.length(), max)).map { arr.getString(it).take(MAX_FRAME_BYTES) }
    }

    /**
     * Applies the same caps and source sanitizing as capture, so reloaded events match freshly
     * captured ones.
     */
    private fun decode(o: JSONObject) = DiagnosticEvent(
        id = o.getString("id").take(8),
        code = DiagnosticCode.valueOf(o.getString("code")),
        source = DiagnosticPrivacy.source(o.getString("source")),
        stage = DiagnosticStage.valueOf(o.getString("stage")),
        timestamp = o.getLong("timestamp"),
        session = o.getString("session").take(8),
        device = o.getString("device").take(MAX_DEVICE_BYTES),
        exceptionType = o.getString("type").take(180),
        frames = decodeStrings(o, "frames", MAX_FRAMES),
        breadcrumbs = decodeStrings(o, "crumbs", MAX_CRUMBS),
        nativeCode = if (o.isNull("native")) null else o.getInt("native")
    )
}
