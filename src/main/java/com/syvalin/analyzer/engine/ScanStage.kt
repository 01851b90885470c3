package com.syvalin.analyzer.engine

/** Phase of a scan session. */
enum class ScanStage {
    /** Waiting for consent or permissions. */
    PREPARE,
    /** Calibration is running. */
    CALIBRATING,
    /** Calibrated, ready to start. */
    READY,
    /** Monitoring. */
    SCANNING,
    /** Finished by the user. */
    COMPLETE,
    /** Stopped before completion. */
    STOPPED,
    /** Session failed to start or calibrate. */
    FAILED,
}
