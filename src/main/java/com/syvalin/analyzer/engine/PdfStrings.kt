package com.syvalin.analyzer.engine

import android.content.Context

/**
 * Teksty raportu PDF z zasobów Androida, z wartością zapasową, gdy brak kontekstu.
 */
object PdfStrings {
    private var appContext: Context? = null

    /**
     * Keeps the application context, so no Activity is held by this object.
     */
    fun init(context: Context) { appContext = context.applicationContext }

    fun reset() { appContext = null }

    /** Zwraca zasób albo fallback, gdy brak kontekstu, odczyt zawiedzie, zasób jest pusty lub równy "TODO". */
    fun get(id: Int, fallback: String): String {
        val ctx = appContext ?: return fallback
        // An unknown id or a failed read gives the fallback instead of throwing.
        val s = runCatching { ctx.getString(id) }.getOrNull()
        return if (s.isNullOrBlank() || s == "TODO") fallback else s
    }
}
