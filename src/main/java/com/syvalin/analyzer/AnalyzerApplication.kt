package com.syvalin.analyzer

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import com.syvalin.analyzer.engine.AudioDfNative
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime

/**
 * Loguje wersję natywnego silnika przy starcie i konfiguruje diagnostykę.
 *
 * Dodatkowo instalujemy globalny [Thread.UncaughtExceptionHandler], który zapisuje crash.
 * Od Androida 11 czytamy też `ApplicationExitInfo` — to obejmuje awarie natywne i ANR,
 * które omijają [Thread.UncaughtExceptionHandler].
 */
class AnalyzerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching { Log.i("AudioDf", "silnik=${AudioDfNative.version()} available=${AudioDfNative.isAvailable}") }

        // Natychmiastowy handler — najpierw, żeby nie zgubić wczesnego crashu.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                DiagnosticRuntime.capture(DiagnosticCode.CRASH, "app", error = ex)
            }
            // Pass-through do domyślnego handlera (zostawia crash widocznym przez system).
            if (prev != null) prev.uncaughtException(thread, ex) else {
                android.os.Process.killProcess(android.os.Process.myPid())
                kotlin.system.exitProcess(10)
            }
        }

        // Inicjalizacja runtime'u diagnostyki.
        DiagnosticRuntime.initialize(this)

        // Awarie natywne i ANR na API 30+ — odczytaj ApplicationExitInfo przy każdym starcie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                val prefs = getSharedPreferences("analyzer_diagnostics_exit", Context.MODE_PRIVATE)
                val sinceMs = prefs.getLong("seen", 0L)
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val recent = am.getHistoricalProcessExitReasons(packageName, 0, 5)
                val newHits = recent.filter {
                    (it.timestamp > sinceMs) && (
                        it.reason == ApplicationExitInfo.REASON_CRASH ||
                        it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                        it.reason == ApplicationExitInfo.REASON_ANR
                    )
                }
                for (info in newHits) {
                    DiagnosticRuntime.capture(
                        code = DiagnosticCode.PROCESS_EXIT,
                        source = "app",
                        nativeCode = info.reason,
                    )
                }
                // Zapamiętaj najnowszy seen timestamp, żeby nie czytać tego samego wpisu znowu.
                val maxTs = recent.maxOfOrNull { it.timestamp }
                if (maxTs != null) prefs.edit().putLong("seen", maxTs).apply()
            }
        }
    }
}
