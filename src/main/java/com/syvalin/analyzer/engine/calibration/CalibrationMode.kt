/*
 * Lists two calibration modes: PHONE_ONLY and LAB_LAPTOP.
 */
package com.syvalin.analyzer.engine.calibration

enum class CalibrationMode { PHONE_ONLY, LAB_LAPTOP }
