/*
 * Shows the version name from the generated BuildConfig as a small muted line of text.
 */
package com.syvalin.analyzer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.BuildConfig
import com.syvalin.analyzer.ui.theme.muted

@Composable
internal fun VersionContent() {
    Text("Wersja ${BuildConfig.VERSION_NAME}", color = muted, fontSize = 12.sp)
}
