package com.syvalin.analyzer.sensors

import androidx.camera.core.Preview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Most między warstwą sensorów (wykrywa IR) a widokiem (pokazuje kadr).
 * Ekran rejestruje SurfaceProvider podglądu; kamera zarejestrowana dla tego
 * samego właściciela lifecycle pokazuje na nim podgląd.
 */
object IrPreviewBridge {

    private val _live = MutableStateFlow<IrLiveState?>(null)
    val live: StateFlow<IrLiveState?> = _live.asStateFlow()

    internal fun publishLive(state: IrLiveState) { _live.value = state }
    internal fun clearLive() { _live.value = null }

    // Kto-jest-kto wg właściciela lifecycle (ekranu):
    private val owners = java.util.WeakHashMap<androidx.lifecycle.LifecycleOwner, IrCamera>()
    /**
     * Weak keys let an abandoned screen's camera and surface be collected without an explicit
     * detach or unregister.
     */
    private val surfaces = java.util.WeakHashMap<androidx.lifecycle.LifecycleOwner, Preview.SurfaceProvider>()

    internal fun register(owner: androidx.lifecycle.LifecycleOwner, camera: IrCamera) {
        owners[owner] = camera
        // The screen may attach its surface before the camera registers, so a surface already
        // stored is shown at once.
        surfaces[owner]?.let { camera.showPreview(it) }
    }

    internal fun unregister(owner: androidx.lifecycle.LifecycleOwner, camera: IrCamera) {
        // Removes only while this camera is still the stored one, so a late unregister cannot drop
        // a newer camera.
        if (owners[owner] === camera) owners.remove(owner)
    }

    /** Ekran IR: pokaż podgląd. */
    fun attach(owner: androidx.lifecycle.LifecycleOwner, surface: Preview.SurfaceProvider) {
        surfaces[owner] = surface
        owners[owner]?.showPreview(surface)
    }

    /** Ekran IR: ukryj podgląd (opuszczenie ekranu). */
    fun detach(owner: androidx.lifecycle.LifecycleOwner, surface: Preview.SurfaceProvider) {
        // A detach carrying an older surface is ignored, so a newer attach stays in place.
        if (surfaces[owner] === surface) {
            surfaces.remove(owner)
            owners[owner]?.hidePreview()
        }
    }
}
