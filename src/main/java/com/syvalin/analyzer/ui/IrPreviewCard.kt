/*
 * Renders a collapsible card that summarizes bright points reported by IrPreviewBridge.live and,
 * when expanded, shows a live camera preview. IrPreviewCard keeps the expanded flag locally, and
 * toggling it adds CameraPreview to the composition or removes it. CameraPreview builds one
 * PreviewView, takes its surfaceProvider and passes the lifecycle owner and provider pair to
 * IrPreviewBridge.attach, then calls detach with the same pair when it leaves. The summary line
 * always reads the latest live value, whether or not the preview is shown.
 */
package com.syvalin.analyzer.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.DisposableEffect
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.sensors.IrPreviewBridge
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.warning

/**
 * Rozwijana karta z podglądem kamery (PreviewView w trybie COMPATIBLE)
 * i podsumowaniem jasnych punktów z IrPreviewBridge.
 */
@Composable
fun IrPreviewCard(collector: Collector?) {
    // Held with remember only, so the card returns to collapsed whenever this composable is
    // recreated, for example after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    // Each new emission from the bridge recomposes the card. A null value means no analysis result
    // exists yet.
    val live by IrPreviewBridge.live.collectAsState()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceHigh)
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            // The whole header row is the tap target that toggles expansion.
            Row(
                Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Podgląd punktów świetlnych",
                    modifier = Modifier.weight(1f),
                    color = onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    if (expanded) "ZWIŃ" else "ROZWIŃ",
                    color = cyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                if (expanded)
                    "W ciemnym pomieszczeniu skieruj aparat na miejsce i zatrzymaj telefon. " +
                        "Jasny punkt może być odbiciem, diodą lub szumem."
                else
                    "Rozwiń, aby zobaczyć obraz z matrycy. Analiza kamery działa " +
                        "podczas skanu także bez podglądu.",
                color = muted,
                fontSize = 12.sp
            )
            // The text takes one of three forms. Null gives a dash, zero bright points gives the
            // "none" wording, and otherwise counts are shown with optional flags. For example,
            // brightPoints 3, stablePoints 1, saturated true and moving false gives "Jasne punkty:
            // 3 · trwałe: 1 · prześwietlenie" in the warning color.
            Text(
                text = when {
                    live == null -> "Jasne punkty: — (brak analizy)"
                    // The !! is needed because a delegated property cannot be smart-cast after the
                    // null check.
                    live!!.brightPoints == 0 -> "Jasne punkty: 0 · brak odblasków w kadrze"
                    else -> "Jasne punkty: ${live!!.brightPoints} · trwałe: ${live!!.stablePoints}" +
                        (if (live!!.saturated) " · prześwietlenie" else "") +
                        (if (live!!.moving) " · ruch" else "")
                },
                color = if ((live?.stablePoints ?: 0) > 0) warning else muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The preview exists in the composition only while expanded, so collapsing the card
            // triggers the detach in CameraPreview.
            if (expanded) {
                Spacer(Modifier.height(10.dp))
                CameraPreview()
            }
        }
    }
}

@Composable
private fun CameraPreview() {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // SurfaceProvider widoku jest podpięty do IrPreviewBridge na czas życia efektu.
    val view = remember {
        PreviewView(context).apply {
            // In COMPATIBLE mode the preview renders through a TextureView, so it clips and layers
            // like an ordinary view inside the card.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            clipChildren = true
            clipToPadding = true
        }
    }
    // The provider is remembered per view instance, so the DisposableEffect key stays the same
    // object across recompositions.
    val provider = remember(view) { view.surfaceProvider }
    // The factory returns the remembered view, so AndroidView reuses that single PreviewView
    // instead of creating another one.
    AndroidView(
        factory = { view },
        modifier = Modifier.fillMaxWidth().height(220.dp).clipToBounds()
    )
    // Keyed on owner and provider, so attach runs once per pair. Collapsing the card removes
    // CameraPreview, and onDispose detaches the same pair that was attached.
    DisposableEffect(owner, provider) {
        IrPreviewBridge.attach(owner, provider)
        onDispose {
            IrPreviewBridge.detach(owner, provider)
        }
    }
}
