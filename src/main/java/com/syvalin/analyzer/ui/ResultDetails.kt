/*
 * Renders a collapsible section. A button shows the title with a plus or minus prefix, and the
 * optional muted subtitle appears in both states. The caller's content is composed only while the
 * section is expanded, and animateContentSize smooths the height change.
 */
package com.syvalin.analyzer.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted

@Composable
fun ResultDetails(
    title: String = "Szczegóły i wyjaśnienie",
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The flag starts collapsed and survives saved-state restore. Because it is keyed on title,
    // passing a different title resets the section to collapsed.
    var expanded by rememberSaveable(title) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TextButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.semantics {
                // This lets screen readers announce the expanded or collapsed state, which
                // otherwise shows only as the visible prefix.
                stateDescription = if (expanded) "Rozwinięte" else "Zwinięte"
            }
        ) {
            Text(
                text = if (expanded) "− Zwiń: $title" else "+ $title",
                color = cyan
            )
        }
        // The subtitle sits between the button and the content.
        subtitle?.let { Text(it, color = muted, fontSize = 13.sp) }

        if (expanded) {
            // The content runs in this Column's scope, so it stacks below the button with start
            // alignment.
            content()
        }
    }
}
