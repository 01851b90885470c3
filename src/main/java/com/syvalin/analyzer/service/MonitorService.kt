/*
 * Keeps the enabled sensor sources running inside a foreground service, all reporting to one
 * shared Collector, and shows that collector's verdict stream in a single ongoing notification.
 * onCreate creates the notification channel first. onStartCommand promotes the service to the
 * foreground and then starts monitoring. onDestroy stops the runners and cancels the shared scope.
 * The source work and the notification updater all run in one coroutine scope on the Default
 * dispatcher, so cancelling that scope ends everything launched here.
 */
package com.syvalin.analyzer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.syvalin.analyzer.MainActivity
import com.syvalin.analyzer.R
import com.syvalin.analyzer.engine.AppConfig
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.VerdictLevel
import com.syvalin.analyzer.engine.title
import com.syvalin.analyzer.sensors.AcScanSource
import com.syvalin.analyzer.sensors.AcousticEngine
import com.syvalin.analyzer.sensors.BaroGuardSource
import com.syvalin.analyzer.sensors.BleScanner
import com.syvalin.analyzer.sensors.CellInfoSource
import com.syvalin.analyzer.sensors.ClassicBtScanner
import com.syvalin.analyzer.sensors.EnvironmentSensors
import com.syvalin.analyzer.sensors.LightWatchSource
import com.syvalin.analyzer.sensors.NfcReader
import com.syvalin.analyzer.sensors.SensorSource
import com.syvalin.analyzer.sensors.SourceRunner
import com.syvalin.analyzer.sensors.TripwireSource
import com.syvalin.analyzer.sensors.UsbSdrHost
import com.syvalin.analyzer.sensors.VibrationSpectrumSource
import com.syvalin.analyzer.sensors.WifiScanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Usługa pierwszoplanowa (foreground service) — utrzymuje ciągłe zbieranie
 * sygnałów przez włączone kanały i aktualizuje powiadomienie werdyktu.
 */
class MonitorService : Service() {

    /**
     * SupervisorJob stops one failing child coroutine from cancelling the other sources or the
     * notification updater.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val collector = Collector(monotonicClock = { SystemClock.elapsedRealtimeNanos() })
    /**
     * Filled only by startMonitoring, where a non-empty list means monitoring has already been set
     * up.
     */
    private val sources = mutableListOf<SensorSource>()
    private val sourceRunner = SourceRunner()
    /**
     * Kept so that onDestroy can cancel the notification updater.
     */
    private var notificationJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command promotes the service before monitoring begins, with level NOTHING
        // and score 0 shown until the first verdict arrives.
        startAsForeground(buildNotification(VerdictLevel.NOTHING, 0))
        startMonitoring()
        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // may then be null, which this method never reads.
        return START_STICKY
    }

    private fun startMonitoring() {
        // Returns early when sources remain from an earlier start command, so they are not
        // registered and started a second time.
        if (sources.isNotEmpty()) return
        sources.add(EnvironmentSensors(this)) // środowisko
        sources.add(WifiScanner(this))
        sources.add(BleScanner(this))
        sources.add(NfcReader(this))
        sources.add(AcousticEngine(this)) // analizator dźwięku
        sources.add(UsbSdrHost(this)) // zewnętrzny odbiornik SDR (USB)
        sources.add(BaroGuardSource(this)) // barometr
        sources.add(VibrationSpectrumSource(this)) // widmo drgań
        sources.add(AcScanSource(this))
        sources.add(LightWatchSource(this)) // światło
        sources.add(TripwireSource(this)) // czujnik zdarzeń
        sources.add(ClassicBtScanner(this)) // Bluetooth Classic
        sources.add(CellInfoSource(this)) // komórki
        // Respektuj przełączniki kategorii.
        sources.removeAll { !AppConfig.enabled(this, it.id) }
        // Each remaining source is handed to SourceRunner together with the shared scope and
        // collector, so all of them feed the same verdict.
        sources.forEach { sourceRunner.start(it, scope, collector) }

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The updater runs for the life of the scope, and each verdict re-posts under the same ID,
        // replacing the previous notification rather than adding a new one.
        notificationJob = scope.launch {
            collector.verdict.collect { v ->
                nm.notify(NOTIFICATION_ID, buildNotification(v.level, v.score))
            }
        }
    }

    override fun onDestroy() {
        // Runners are stopped before the job and the scope are cancelled.
        sourceRunner.stopAll(); notificationJob?.cancel(); scope.cancel(); super.onDestroy()
    }

    private fun startAsForeground(notif: Notification) {
        // On API 30 and above the service declares the location and microphone foreground types;
        // older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else startForeground(NOTIFICATION_ID, notif)
    }

    private fun createChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_LOW shows the notification without sound.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Monitorowanie", NotificationManager.IMPORTANCE_LOW))
    }

    private fun buildNotification(level: VerdictLevel, score: Int): Notification {
        // A fixed request code and the same intent give every rebuilt notification an equivalent
        // immutable tap action that opens MainActivity.
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Analyzer — ${title(level)}")
            .setContentText("Wynik $score/100. Monitorowanie w tle.")
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    /**
     * Binding is refused, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "analyzer_monitor"
        /**
         * Shared by startForeground and notify, so verdict updates replace the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 1
    }
}
