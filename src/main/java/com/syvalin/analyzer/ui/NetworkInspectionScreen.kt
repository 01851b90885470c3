/*
 * Hosts the network inspection screen by collecting the session's state flow, keeping per-screen
 * UI state, and tying the session to the lifecycle and back navigation. Stop is called on back,
 * pause and disposal, while refresh is called on resume, on return from the Wi-Fi panel, and by a
 * once-a-second loop. Rendering goes to NetworkInspectionContent inside the app theme.
 */
package com.syvalin.analyzer.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.syvalin.analyzer.engine.network.NetworkInspectionSession
import com.syvalin.analyzer.engine.network.NetworkInspectionStage
import com.syvalin.analyzer.ui.theme.AnalyzerTheme
import com.syvalin.analyzer.ui.theme.graphite
import kotlinx.coroutines.delay

@Composable
fun NetworkInspectionScreen(
    session: NetworkInspectionSession,
    onStart: () -> Unit,
    onBack: () -> Unit
) {
    val state by session.state.collectAsState()
    // Derived on each recomposition, and only the RUNNING stage counts as running, so COMPLETE or
    // PARTIAL do not.
    val running = state.stage == NetworkInspectionStage.RUNNING
    val networkRevision = state.networkRevision
    // Keyed on networkRevision, so when the revision changes remember drops the old value and the
    // confirmation resets to false, making the user confirm again for the new network.
    var privacyConfirmed by remember(networkRevision) { mutableStateOf(false) }
    var settingsError by remember { mutableStateOf<String?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The Wi-Fi panel's result is ignored, and the session is refreshed on return to pick up any
    // connection change.
    val wifiPanelLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { session.refresh() }
    BackHandler {
        session.stop()
        onBack()
    }
    // Keyed on session and lifecycle, so if either changes, the old observer is removed and that
    // session is stopped before a new observer is registered.
    DisposableEffect(session, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) session.stop()
            if (event == Lifecycle.Event.ON_RESUME) session.refresh()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            session.stop()
        }
    }
    // Poll the network state once a second while the screen is shown.
    LaunchedEffect(session) {
        // Runs until the effect is cancelled, which happens when the screen leaves composition or
        // the session instance changes.
        while (true) {
            session.refresh()
            delay(1_000L)
        }
    }

    AnalyzerTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = graphite
        ) {
            NetworkInspectionContent(
                session = session,
                onBack = onBack,
                state = state,
                wifiPanelLauncher = wifiPanelLauncher,
                privacyConfirmed = privacyConfirmed,
                onPrivacyConfirmedChange = { privacyConfirmed = it },
                running = running,
                onStart = onStart,
                settingsError = settingsError,
                onSettingsErrorChange = { settingsError = it },
            )
        }
    }
}

/**
 * As a when expression with no else branch, it must name every stage, so a new stage will not
 * compile until a label is added here.
 */
internal fun stageLabel(stage: NetworkInspectionStage): String = when (stage) {
    NetworkInspectionStage.NEED_WIFI -> "Najpierw połącz Wi-Fi"
    NetworkInspectionStage.READY -> "Gotowe do sprawdzania"
    NetworkInspectionStage.VPN_BLOCKED -> "Ograniczenie: aktywny VPN"
    NetworkInspectionStage.UNSUPPORTED -> "Ten tryb jest niedostępny"
    NetworkInspectionStage.RUNNING -> "Trwa odkrywanie usług"
    NetworkInspectionStage.COMPLETE -> "Okno badania zakończone"
    NetworkInspectionStage.NO_RESPONSES -> "Nie odebrano odpowiedzi usług"
    NetworkInspectionStage.START_FAILED -> "Nie udało się uruchomić discovery"
    NetworkInspectionStage.TIMED_OUT -> "Limit czasu — brak potwierdzenia startu"
    NetworkInspectionStage.INTERRUPTED -> "Badanie przerwane"
    NetworkInspectionStage.NETWORK_CHANGED -> "Zmiana sieci — wynik unieważniony"
    NetworkInspectionStage.PARTIAL -> "Wynik częściowy — część kanałów ograniczona"
}
