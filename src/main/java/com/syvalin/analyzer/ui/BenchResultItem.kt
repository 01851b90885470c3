/*
 * Shows one bench result as a list row by passing it unchanged to BenchRow.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syvalin.analyzer.engine.AbBench

internal class BenchResultItem(private val result: AbBench.Result) {
    @Composable
operator fun invoke(item: LazyItemScope) {
    BenchRow(result)
                    
                }
}
