/*
 * Compose views for the diagnostic log held by DiagnosticRuntime: a compact banner for the top of
 * a screen and a full log panel. Both collect the runtime's events and storageFailure flows with
 * collectAsState, so they recompose whenever either changes. The banner's onOpen callback leads
 * the caller to the panel. The panel lists every event and offers copy, expand, clear and
 * self-test actions, and all copying goes through copyDiagnostic.
 */
package com.syvalin.analyzer.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import com.syvalin.analyzer.engine.diagnostics.exportText
import com.syvalin.analyzer.ui.theme.AnalyzerTheme
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Replaces the system clipboard's primary clip with the text as plain text; the fixed label string
 * is only the clip's description, not part of the pasted content.
 */
fun copyDiagnostic(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("analyzer.example — diagnostyka", text))
}

// Shown only when a PKW-E error was recorded or the diagnostic log storage failed.
@Composable
fun DiagnosticBanner(onOpen: () -> Unit) {
    val events by DiagnosticRuntime.events.collectAsState()
    val storage by DiagnosticRuntime.storageFailure.collectAsState()
    // Takes the first event in list order whose code string starts with the error prefix; any
    // other code in the list is ignored for the banner.
    val latest = events.firstOrNull { it.code.code.startsWith("PKW-E") }
    // Returning before any layout is emitted makes the banner take no space at all when there is
    // nothing to report.
    if (latest == null && !storage) return
    AnalyzerTheme { Surface(color = surfaceHigh) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Warning, "Wykryto błąd", tint = warning)
            Column(Modifier.weight(1f).padding(start = 6.dp)) {
                // The storage failure wins the headline even when an error event also exists; with
                // storage true and no matching event the banner reads E402 plus the fallback line
                // below.
                Text(if (storage) "PKW-E402 Błąd dziennika diagnostyki" else "Wykryto błąd — aplikacja działa", maxLines = 1, overflow = TextOverflow.Ellipsis)
                // take(8) keeps at most the first eight characters of the ID, and the whole ID if
                // it is shorter; the full ID is shown selectable in the log panel.
                Text(latest?.let { "Kod: ${it.code.code} • ID: ${it.id.take(8)}" }
                    ?: "Dziennik nie działa — skopiuj stan z ekranu diagnostyki", color = muted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            TextButton(onClick = onOpen) { Text("Szczegóły / kopiuj") }
        }
    } }
}

/**
 * Full log panel. Clearing is two-step: the Clear button only raises confirmClear, and the dialog
 * at the end performs the deletion.
 */
@Composable
fun DiagnosticLog() {
    val context = LocalContext.current
    val events by DiagnosticRuntime.events.collectAsState()
    val storage by DiagnosticRuntime.storageFailure.collectAsState()
    // Shared by the full-report and per-event copy buttons, so copying one event also switches the
    // top label to its copied text; only the self-test button resets it.
    var copied by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text("Kody błędów i raport techniczny", color = cyan, fontSize = 18.sp)
        Text("Dane są lokalne. Skopiuj raport i wyślij go autorowi aplikacji, jeśli chcesz. Kod oznacza klasę problemu; ID wskazuje konkretne zdarzenie.", color = muted, fontSize = 12.sp)
        if (storage) Text("PKW-E402 — zapis/odczyt dziennika niepotwierdzony.", color = warning)
        Row {
            TextButton(onClick = { copyDiagnostic(context, DiagnosticRuntime.export()); copied = true }) { Text(if (copied) "Skopiowano raport" else "Kopiuj pełny raport", color = cyan) }
            // Disabled on an empty list, so the confirmation dialog can't open with nothing to
            // delete.
            TextButton(onClick = { confirmClear = true }, enabled = events.isNotEmpty()) { Text("Wyczyść") }
        }
        // Feeds a synthetic exception through the same capture path as real errors, so the local
        // log can be tested on demand.
        TextButton(onClick = { DiagnosticRuntime.capture(DiagnosticCode.SELF_TEST, "app", IllegalStateException("Diagnostic self-test")); copied = false }) { Text("Test techniczny lokalnego dziennika") }
        if (events.isEmpty()) Text("Brak zapisanych zdarzeń. Nie jest to dowód pełnej sprawności.", color = muted)
        events.forEach { event ->
            var expanded by remember(event.id) { mutableStateOf(false) }
            Card(Modifier.fillMaxWidth().padding(vertical = 5.dp), colors = CardDefaults.cardColors(containerColor = graphite)) {
                Column(Modifier.padding(10.dp)) {
                    SelectionContainer { Text("${event.code.code} • ID: ${event.id}", color = warning) }
                    // The pattern has no year, and Locale.ROOT keeps digits and separators the
                    // same on every device; timestamp is read as epoch milliseconds by Date.
                    Text("${SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT).format(Date(event.timestamp))} • ${event.source} • ${event.stage}", color = muted, fontSize = 11.sp)
                    Text(event.code.action, color = onBackground, fontSize = 12.sp)
                    Row {
                        TextButton(onClick = { copyDiagnostic(context, event.exportText()); copied = true }) { Text("Kopiuj") }
                        TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Ukryj techniczne" else "Szczegóły techniczne") }
                    }
                    if (expanded) SelectionContainer { Text(event.exportText(), color = muted, fontSize = 11.sp) }
                }
            }
        }
    }
    // Placed outside the Column so it overlays the panel; both buttons and an outside dismissal
    // reset confirmClear, and clear runs before the dialog closes.
    if (confirmClear) AlertDialog(onDismissRequest = { confirmClear = false }, confirmButton = { TextButton({ DiagnosticRuntime.clear(); confirmClear = false }) { Text("Usuń") } }, dismissButton = { TextButton({ confirmClear = false }) { Text("Anuluj") } }, title = { Text("Usunąć dziennik diagnostyczny?") }, text = { Text("Ta operacja usunie wyłącznie lokalne zapisane zdarzenia.") })
}
