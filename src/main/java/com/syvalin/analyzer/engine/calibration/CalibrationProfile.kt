/*
 * Holds one calibration profile, with its build and installation identity and per-channel
 * calibrations keyed by channel id.
 */
package com.syvalin.analyzer.engine.calibration

data class CalibrationProfile(
    val schemaVersion: Int, val installationId: String, val appBuild: String,
    val osApi: Int, val createdAtEpochMs: Long,
    val channels: Map<String, ChannelCalibration>,
) {
    fun channel(id: String): ChannelCalibration? = channels[id]
    /**
     * True when the schema matches, the installation id is non-blank and equals the expected one,
     * and at least one channel exists.
     */
    fun isStructurallyValid(expectedSchema: Int, expectedInstallationId: String) =
        schemaVersion == expectedSchema && installationId.isNotBlank() && installationId == expectedInstallationId &&
            channels.isNotEmpty()
}
