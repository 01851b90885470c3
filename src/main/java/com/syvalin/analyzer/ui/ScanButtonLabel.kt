/*
 * Chooses the text of the scan button from the running flag and the scan stage and draws it in
 * bold. It is a composable taking RowScope, so an instance can be passed as a button's content
 * lambda.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.syvalin.analyzer.engine.ScanSession
import com.syvalin.analyzer.engine.ScanStage

internal class ScanButtonLabel(
    private val running: Boolean,
    private val stage: ScanStage,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        // The cases are checked in order, so running wins over any stage. CALIBRATING and READY
        // each get their own label, with READY embedding ScanSession.DURATION_LABEL. Any other
        // stage falls through to the calibration-start label.
        val label = when {

            running -> "Zatrzymaj i pokaż raport"

            stage == ScanStage.CALIBRATING -> "Kalibracja w toku…"

            stage == ScanStage.READY -> "Start skanu (${ScanSession.DURATION_LABEL})"

            else -> "Start — kalibracja telefonu"
        }
        Text(
            text = label,
            fontWeight = FontWeight.Bold,
        )
    }
}
