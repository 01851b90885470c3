/*
 * Adapts the status card for a lazy list item and passes it the current calibration profile, which
 * may be null.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.syvalin.analyzer.engine.Calibration

internal class StatusCardItem(
    private val profile: MutableState<Calibration.Profile?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        StatusCard(profile.value)
    }
}
