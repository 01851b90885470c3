/*
 * Persists one calibration profile as JSON in private SharedPreferences, next to a
 * per-installation UUID that is generated on first use. save checks the profile against the
 * current schema and this installation's id, encodes it, and moves the previously stored JSON to a
 * backup key in the same commit. load decodes, applies the same checks, and marks every channel
 * STALE when the OS API level or build fingerprint differs from the running device.
 * invalidateChannel and savePhoneOnly are built on load and save, so they pass the same checks,
 * and every write uses commit so callers learn the result synchronously.
 */
package com.syvalin.analyzer.engine.calibration

import android.content.Context
import android.os.Build
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CalibrationProfileStore {
    private const val PREFS = "analyzer_calibration_profile_v1"
    private const val KEY_PROFILE = "profile_json"
    private const val KEY_INSTALLATION = "installation_id"

    /**
     * Synchronized so that two concurrent first calls cannot each generate and store a different
     * UUID.
     */
    @Synchronized
    fun installationId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_INSTALLATION, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = UUID.randomUUID().toString()
        // A failed commit throws IllegalStateException; inside load's mapCatching this makes the
        // loaded profile null.
        check(prefs.edit().putString(KEY_INSTALLATION, generated).commit()) {
            "Nie udało się zapisać identyfikatora instalacji"
        }
        // Re-reads the committed value and falls back to the generated one if the read yields
        // null.
        return prefs.getString(KEY_INSTALLATION, generated) ?: generated
    }

    fun load(context: Context): CalibrationProfile? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_PROFILE, null) ?: return null
        // Stored JSON longer than 131072 characters (128 × 1024) is treated as absent and never
        // parsed.
        if (raw.length > 128 * 1024) return null
        // Any parse or decode failure, such as a missing required field, an unknown state name or
        // more than 24 spectrum values, makes load return null.
        return runCatching { decode(JSONObject(raw)) }
            .mapCatching { profile ->
                val id = installationId(context)
                // A profile from another schema version or another installation is dropped, not
                // migrated.
                if (!profile.isStructurallyValid(CalibrationSchema.CURRENT, id)) return@mapCatching null
                // A profile measured on another OS build is kept, but every channel is marked stale.
                if (profile.osApi != Build.VERSION.SDK_INT || profile.appBuild != Build.FINGERPRINT) {
                    // Only the state changes; the measured values of each channel are kept as they
                    // were.
                    profile.copy(channels = profile.channels.mapValues {
                        it.value.copy(state = CalibrationState.STALE)
                    })
                } else profile
            }
            .getOrNull()
    }

    /**
     * Returns false without writing when the checks or encoding fail; otherwise returns the result
     * of commit.
     */
    fun save(context: Context, profile: CalibrationProfile): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = installationId(context)
        if (!profile.isStructurallyValid(CalibrationSchema.CURRENT, id)) return false
        // A spectrum over 24 values would fail every later load, so such a profile is not stored.
        if (profile.channels.values.any { it.spectralNoisePsd.size > 24 }) return false
        // JSON has no NaN or infinity: a profile that cannot be encoded is not stored.
        val json = runCatching { encode(profile).toString() }.getOrElse { return false }
        // The JSON stored until now, or null, goes to previous_profile_json in the same commit;
        // putString with null removes that key, so the first save leaves no backup.
        return prefs.edit().putString("previous_profile_json", prefs.getString(KEY_PROFILE, null))
            .putString(KEY_PROFILE, json).commit()
    }

    /**
     * Returns false when no profile loads, the channel is missing or save fails. Because load may
     * already have marked all channels STALE after an OS change, re-saving also persists that
     * staleness.
     */
    fun invalidateChannel(context: Context, channelId: String): Boolean {
        val profile = load(context) ?: return false
        val channel = profile.channel(channelId) ?: return false
        return save(
            context,
            profile.copy(channels = profile.channels + (channelId to channel.copy(state = CalibrationState.STALE))),
        )
    }

    /**
     * Removes the profile and its backup but keeps installation_id, so a later profile still
     * passes the installation check.
     */
    fun clearProfile(context: Context): Boolean = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .remove(KEY_PROFILE).remove("previous_profile_json").commit()

    /**
     * Builds four channels from phone-only measurements, merges the overrides, saves the result
     * and returns it. A failed save is reported to DiagnosticRuntime and then thrown as
     * IllegalStateException.
     */
    @Suppress("LongParameterList")
    fun savePhoneOnly(
        context: Context, timestamp: Long, audioFloorDbfs: Double?, magBaselineUt: Double?,
        magMadUt: Double?, accNoise: Double?, lightLx: Double?, magHz: Double?, accHz: Double?,
        channelOverrides: Map<String, ChannelCalibration> = emptyMap(),
    ): CalibrationProfile {
        // Any non-null value, including zero, gives NOISE_PROFILED; for magnet the state follows
        // magBaselineUt, not magMadUt.
        fun noiseState(value: Double?) = when {
            value == null -> CalibrationState.UNMEASURED
            else -> CalibrationState.NOISE_PROFILED
        }
        // linkedMapOf keeps the order audio, magnet, motion, light, and encode writes the channels
        // array in that order.
        val channels = linkedMapOf(
            "audio" to ChannelCalibration("audio", noiseState(audioFloorDbfs), "phone-only",
                measuredNoise = audioFloorDbfs, measuredNoiseUnit = "dBFS",
                qualityNote = "cisza otoczenia; brak odpowiedzi na znany bodziec", measuredAtEpochMs = timestamp),
            "magnet" to ChannelCalibration("magnet", noiseState(magBaselineUt), "calibrated", magHz, magMadUt, "uT MAD", magBaselineUt,
                measuredAtEpochMs = timestamp),
            "motion" to ChannelCalibration("motion", noiseState(accNoise), "accelerometer", accHz, accNoise, "m/s2",
                measuredAtEpochMs = timestamp),
            "light" to ChannelCalibration("light", noiseState(lightLx), "phone-only",
                measuredNoise = lightLx, measuredNoiseUnit = "lx", measuredAtEpochMs = timestamp),
        )
        // In channels + channelOverrides, an override such as "audio" replaces the built entry
        // with that key, and new keys are added after the four built ones.
        val profile = CalibrationProfile(
            CalibrationSchema.CURRENT, installationId(context), Build.FINGERPRINT,
            Build.VERSION.SDK_INT, timestamp, channels + channelOverrides,
        )
        // save can still reject an override that has more than 24 spectrum values or a non-finite
        // number.
        if (!save(context, profile)) {
            DiagnosticRuntime.capture(DiagnosticCode.STORAGE, "calibration")
            error("Nie udało się zapisać profilu kalibracji.")
        }
        return profile
    }

    private fun encode(profile: CalibrationProfile): JSONObject = JSONObject().apply {
        put("schemaVersion", profile.schemaVersion)
        put("installationId", profile.installationId)
        put("appBuild", profile.appBuild)
        put("osApi", profile.osApi)
        put("createdAtEpochMs", profile.createdAtEpochMs)
        // Map keys are not written; decode re-keys each channel by its channelId field.
        put("channels", JSONArray().also { arr -> profile.channels.values.forEach { arr.put(encode(it)) } })
    }

    /**
     * Null fields are written as explicit JSON null, which the isNull checks in decodeChannel read
     * back as null.
     */
    private fun encode(channel: ChannelCalibration): JSONObject = JSONObject().apply {
        put("channelId", channel.channelId); put("state", channel.state.name)
        putNullable("route", channel.route); putNullable("sampleRateHz", channel.sampleRateHz)
        putNullable("measuredNoise", channel.measuredNoise); putNullable("measuredNoiseUnit", channel.measuredNoiseUnit)
        putNullable("referenceValue", channel.referenceValue)
        putNullable("usefulBandMinHz", channel.usefulBandMinHz); putNullable("usefulBandMaxHz", channel.usefulBandMaxHz)
        putNullable("responseMetric", channel.responseMetric); putNullable("responseUnit", channel.responseUnit)
        putNullable("falseAlarmRate", channel.falseAlarmRate)
        // Both counts are plain ints and are always written, so decodeChannel's default of 0 only
        // applies to JSON missing the field.
        put("sampleCount", channel.sampleCount); put("dropoutCount", channel.dropoutCount)
        putNullable("qualityNote", channel.qualityNote); putNullable("evidenceId", channel.evidenceId)
        putNullable("measuredAtEpochMs", channel.measuredAtEpochMs)
        putNullable("algorithmVersion", channel.algorithmVersion)
        // decodeChannel rejects more than 24 values, so save() refuses such a profile.
        put("spectralNoisePsd", JSONArray(channel.spectralNoisePsd))
    }

    private fun decode(root: JSONObject): CalibrationProfile {
        val channels = mutableMapOf<String, ChannelCalibration>()
        // A missing channels array gives an empty map, which isStructurallyValid rejects in load.
        val array = root.optJSONArray("channels") ?: JSONArray()
        for (i in 0 until array.length()) {
            val item = decodeChannel(array.getJSONObject(i))
            // When two entries share a channelId, the later entry wins.
            channels[item.channelId] = item
        }
        // The getInt, getString and getLong fields throw when absent; appBuild uses optString and
        // so never throws.
        return CalibrationProfile(
            schemaVersion = root.getInt("schemaVersion"),
            installationId = root.getString("installationId"),
            appBuild = root.optString("appBuild"),
            osApi = root.getInt("osApi"),
            createdAtEpochMs = root.getLong("createdAtEpochMs"),
            channels = channels,
        )
    }

    private fun decodeChannel(json: JSONObject): ChannelCalibration {
        // An absent spectrum becomes an empty list, while more than 24 values make require throw
        // IllegalArgumentException.
        val spectrum = json.optJSONArray("spectralNoisePsd")?.let { array ->
            require(array.length() <= 24)
            List(array.length()) { array.getDouble(it) }
        }.orEmpty()
        return ChannelCalibration(
            channelId = json.getString("channelId"), state = CalibrationState.valueOf(json.getString("state")),
            route = json.optNullableString("route"), sampleRateHz = json.optNullableDouble("sampleRateHz"),
            measuredNoise = json.optNullableDouble("measuredNoise"), measuredNoiseUnit = json.optNullableString("measuredNoiseUnit"),
            referenceValue = json.optNullableDouble("referenceValue"), usefulBandMinHz = json.optNullableDouble("usefulBandMinHz"),
            usefulBandMaxHz = json.optNullableDouble("usefulBandMaxHz"), responseMetric = json.optNullableDouble("responseMetric"),
            responseUnit = json.optNullableString("responseUnit"), falseAlarmRate = json.optNullableDouble("falseAlarmRate"),
            sampleCount = json.optInt("sampleCount", 0), dropoutCount = json.optInt("dropoutCount", 0),
            qualityNote = json.optNullableString("qualityNote"), evidenceId = json.optNullableString("evidenceId"),
            measuredAtEpochMs = json.optNullableLong("measuredAtEpochMs"),
            algorithmVersion = json.optNullableString("algorithmVersion"),
            spectralNoisePsd = spectrum,
        )
    }

    private fun JSONObject.putNullable(key: String, value: Any?) {
        put(key, value ?: JSONObject.NULL)
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either one reads back as null.
     */
    private fun JSONObject.optNullableString(key: String) = if (isNull(key)) null else getString(key)
    /**
     * A present non-numeric value falls back to optDouble's NaN, and in the next helper to
     * optLong's 0.
     */
    private fun JSONObject.optNullableDouble(key: String) = if (isNull(key)) null else optDouble(key)
    private fun JSONObject.optNullableLong(key: String) = if (isNull(key)) null else optLong(key)
}
