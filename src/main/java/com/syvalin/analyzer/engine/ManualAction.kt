/*
 * Describes one manual check step, its text and its state. The state starts as WAITING and has an
 * optional declaration time. The factory builds the preset for camera inspection.
 */
package com.syvalin.analyzer.engine

data class ManualAction(
    val id: String,
    val title: String,
    val instruction: String,
    val reason: String,
    val state: ManualActionState = ManualActionState.WAITING,
    val declaredAtEpochMs: Long? = null
) {
    companion object {
        fun optical() = ManualAction(
            id = "optical",
            title = "Oględziny aparatem",
            instruction = "Skieruj aparat na sprawdzane przedmioty i powoli obejrzyj podgląd. Nie zasłaniaj obiektywu. Sprawdź jasne punkty z innego kąta — mogą być odbiciami.",
            reason = "Telefon nie wie, czy obejrzałeś całe pomieszczenie. Samo otwarcie kamery nie zalicza oględzin."
        )
    }
}
