/*
 * Renders, inside a caller's column, the recommendation bullets that FamilyClosing.recommendations
 * picks according to whether a threat was found.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.FamilyClosing
import com.syvalin.analyzer.ui.theme.onBackground

internal class RecommendationsContent(
    private val hasThreat: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
    // Each recommendation gets a bullet prefix and 6 dp of bottom padding, the same styling as the
    // conclusions list.
    for (bullet in FamilyClosing.recommendations(hasThreat)) {
        Text(
            "• $bullet",
            modifier = Modifier.padding(bottom = 6.dp),
            color = onBackground, fontSize = 13.sp,
        )
    }
    }
}
