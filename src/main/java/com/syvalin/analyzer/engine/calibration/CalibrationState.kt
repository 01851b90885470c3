/*
 * Lists channel calibration states; the profile store sets UNMEASURED, NOISE_PROFILED and STALE.
 */
package com.syvalin.analyzer.engine.calibration

enum class CalibrationState {
    UNSUPPORTED, PERMISSION_REQUIRED, UNMEASURED, NOISE_PROFILED,
    RESPONSE_VERIFIED, LIMITED, STALE, FAILED,
}
