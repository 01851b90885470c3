package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * One card of a lazy list, drawn inside its item: `item { with(SomeItem(...)) { Content() } }`.
 */
internal interface LazyItemContent {
    @Composable fun LazyItemScope.Content()
}
