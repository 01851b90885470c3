/*
 * Groups sensors into five kinds: environment, radio, acoustic, optic, USB.
 */
package com.syvalin.analyzer.engine

/** Sensor grouping. */
enum class SensorCategory {
    ENVIRONMENT,
    RADIO,
    ACOUSTIC,
    OPTIC,
    USB,
}
