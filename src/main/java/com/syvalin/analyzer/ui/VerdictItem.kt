/*
 * Shows the current verdict as a card, and reading the State during composition recomposes it
 * whenever the verdict changes.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.syvalin.analyzer.engine.Verdict

internal class VerdictItem(private val verdictState: State<Verdict>) : LazyItemContent {
    @Composable override fun LazyItemScope.Content() { VerdictCard(verdictState.value) }
}
