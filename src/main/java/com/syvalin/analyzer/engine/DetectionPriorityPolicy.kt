/*
 * Ranks each observed radio device by priority and turns an observation into a user-facing alert.
 * of() picks a level from the transport, a tracker hint in categoryHint, the Wi-Fi access-point
 * category, and whether a name or manufacturer is known. highest() and count() summarize a set of
 * levels. toAlert() builds Polish title, location, detail and action text from an observation and
 * a level, which need not be the one of() returned.
 */
package com.syvalin.analyzer.engine

/** Priority policy for observed radio devices and the alerts built from it. */
object DetectionPriorityPolicy {
    private val TRACKER_MARKERS = listOf("lokalizator", "find my", "find hub")
    private val CAMERA_CATEGORIES = setOf(AccessPointClassifier.Category.CAMERA, AccessPointClassifier.Category.DOORBELL)

    /**
     * Branch order matters: a BLE tracker is MEDIUM before anything else, and Wi-Fi is HIGH for a
     * camera or doorbell category or a blank name, else LOW. This method never returns CRITICAL or
     * NONE.
     */
    fun of(o: DeviceObservation): DetectionPriority = when {
        o.transport == RadioTransport.BLE && isTracker(o) -> DetectionPriority.MEDIUM
        o.transport == RadioTransport.WIFI ->
            if (isCamera(o)) DetectionPriority.HIGH
            else if (o.name.isBlank()) DetectionPriority.HIGH // hidden Wi-Fi requires review
            else DetectionPriority.LOW
        else ->
            // Unnamed transmitter with no known manufacturer.
            if (o.name.isBlank() && DeviceIdentity.manufacturerText(o) == null) DetectionPriority.MEDIUM
            else DetectionPriority.LOW
    }

    /**
     * Repeats the Wi-Fi check because toAlert calls it for every transport.
     */
    private fun isCamera(o: DeviceObservation): Boolean =
        o.transport == RadioTransport.WIFI &&
            AccessPointClassifier.categorize(o.name, o.address) in CAMERA_CATEGORIES

    /**
     * A smaller order counts as more severe, and an empty input gives NONE.
     */
    fun highest(items: Iterable<DetectionPriority>): DetectionPriority =
        items.minByOrNull { it.order } ?: DetectionPriority.NONE

    fun isTracker(o: DeviceObservation): Boolean {
        // A null hint becomes empty and matches no marker, and matching is a lowercase substring
        // test.
        val category = o.categoryHint.orEmpty().lowercase()
        return TRACKER_MARKERS.any(category::contains)
    }

    /** Alert for one device. */
    fun toAlert(o: DeviceObservation, priority: DetectionPriority): Alert {
        val title = when {
            // The tracker title wins over the camera title, and isTracker ignores transport, so a
            // Wi-Fi observation with a tracker hint gets this title.
            isTracker(o) -> "Możliwy LOKALIZATOR w zasięgu (śledzenie)"
            isCamera(o) -> "Możliwa kamera w zasięgu (kategoria sieci Wi-Fi)"
            else -> "Podejrzany nadajnik radiowy (ukryty lub nieznany)"
        }
        val where = DeviceReportText.displayName(o)
        val strength = o.rssiDbm?.let { "$it dBm" } ?: "poziom nieznany"
        val detail = "${priority.label} · $strength · ${o.transport.label}"
        // Only CRITICAL gets the locate-and-inspect advice, and of() never yields CRITICAL.
        val action = if (priority == DetectionPriority.CRITICAL)
            "Zlokalizuj źródło (radar + przemiatanie magnetyczne) i sprawdź fizycznie. Nie łącz się z urządzeniem."
        else "Porównaj z własnymi urządzeniami i sprawdź wskazane miejsce."
        return Alert(title, where, detail, action)
    }

    fun count(items: Iterable<DetectionPriority>, p: DetectionPriority) = items.count { it == p }
}
