/*
 * Drives the microphone and luminance paths under Robolectric. The audio test replaces
 * ShadowAudioRecord's source with a synthetic sine, starts AcousticEngine through a SourceSession
 * and waits for an "audio" value in the collector. The optical tests build ImageProxy frames by
 * hand and pass them straight to analyzeIrLuminance. They share one OpticalTracker, so state
 * carries from frame to frame, and the last result can be read back from IrPreviewBridge.live.
 */
package com.syvalin.analyzer.sensors

import android.Manifest
import android.app.Application
import android.graphics.Rect
import android.media.AudioRecord
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.test.core.app.ApplicationProvider
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.ReadingStatus
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AudioOpticalTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun microphoneToneReachesCollectorAsDbfs() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // n is the running sample index across reads, so the sine stays continuous from one buffer
        // to the next.
        var n = 0L
        // A 1 kHz tone at a quarter of full scale; each read takes the time its samples span.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // 8192 is a quarter of 32768, so the peak is about −12 dBFS. A sine's RMS is 3
                    // dB below its peak, which gives about −15 dBFS, the value asserted below.
                    for (i in 0 until size) data[offset + i] = (8192 * sin(2 * PI * 1000 * n++ / 48_000)).toInt().toShort()
                    // A 4800-sample read advances the clock by 4800 × 10⁹ / 48 000 ns = 100 ms, so
                    // elapsed time agrees with the 48 kHz rate asserted for the evidence.
                    ShadowSystemClock.advanceBy(Duration.ofNanos(size * 1_000_000_000L / 48_000))
                    return size
                }
            }
        }
        val session = SourceSession()
        session.start(AcousticEngine(app))
        // The predicate needs a value, not just a reading, so a reading that has no value yet
        // keeps the wait going.
        session.await { session.reading("audio")?.value != null }
        session.stop()
        val r = session.reading("audio")!!
        assertTrue(r.detail, r.status in setOf(ReadingStatus.OK, ReadingStatus.WARNING))
        // The 1.5 dB tolerance sits around the tone's −15 dBFS RMS.
        assertEquals(-15.0, r.value!!, 1.5)
        assertEquals(48_000.0, r.evidence.sampleRateHz!!, 0.0)
        assertEquals(DataQuality.GOOD, r.evidence.quality)
    }

    /**
     * RECORD_AUDIO is not granted here. The reading is taken straight after start with no await,
     * so UNAVAILABLE and the diagnostic code must be published during start itself.
     */
    @Test fun microphoneWithoutPermissionIsUnavailable() {
        val session = SourceSession()
        session.start(AcousticEngine(app))
        val r = session.reading("audio")!!
        session.stop()
        assertEquals(ReadingStatus.UNAVAILABLE, r.status)
        assertTrue(r.diagnosticCode != null)
    }

    /** A 64×48 Y plane, dark at 10 with a bright 3×3 spot at (20, 12), in a wider row stride. */
    private fun frame(timestampNs: Long, spot: Boolean = true): ImageProxy {
        // A stride of 80 exceeds the width of 64, so each row ends in 16 bytes that are never
        // written and must not count as pixels.
        val stride = 80
        val y = ByteBuffer.allocate(stride * 48)
        for (row in 0 until 48) for (col in 0 until 64) {
            val bright = spot && row in 12..14 && col in 20..22
            // The absolute put addresses row × stride + col without moving the buffer position.
            // The value 250 becomes the byte −6, so it only counts as bright when read unsigned.
            y.put(row * stride + col, (if (bright) 250 else 10).toByte())
        }
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer() = y
        }
        val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = timestampNs
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
        return object : ImageProxy {
            override fun close() = Unit
            override fun getCropRect() = Rect(0, 0, 64, 48)
            override fun setCropRect(rect: Rect?) = Unit
            override fun getFormat() = 35 // YUV_420_888
            override fun getHeight() = 48
            override fun getWidth() = 64
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
            override fun getImageInfo() = info
            override fun getImage() = null
        }
    }

    /**
     * Frames are 100 ms apart. The first reports MEASURING, and by the third the spot has held
     * still, giving WARNING. The sampleCount of 64 × 48 = 3072 shows the padding bytes are
     * excluded.
     */
    @Test fun stableBrightSpotInDarkFrameWarnsAfterThreeFrames() {
        val tracker = OpticalTracker()
        val first = analyzeIrLuminance(frame(1_000_000_000L), 1.0, tracker)
        analyzeIrLuminance(frame(1_100_000_000L), 1.0, tracker)
        val third = analyzeIrLuminance(frame(1_200_000_000L), 1.0, tracker)
        assertEquals(ReadingStatus.MEASURING, first.status)
        assertEquals(ReadingStatus.WARNING, third.status)
        assertEquals(DataQuality.GOOD, third.evidence.quality)
        assertEquals(64 * 48, third.evidence.sampleCount)
        // The live preview carries the third frame's timestamp and the single spot, counted once
        // as bright and once as stable.
        val live = IrPreviewBridge.live.value!!
        assertEquals(1, live.brightPoints)
        assertEquals(1, live.stablePoints)
        assertEquals(1_200_000_000L, live.atNanos)
    }

    @Test fun darkFrameWithoutSpotStaysOk() {
        val tracker = OpticalTracker()
        // Timestamps are 100, 200 and 300 ms. Every visible pixel is 10, so the last reading stays
        // OK with value 10.
        val readings = (1..3).map { analyzeIrLuminance(frame(it * 100_000_000L, spot = false), 1.0, tracker) }
        assertEquals(ReadingStatus.OK, readings.last().status)
        assertEquals(10.0, readings.last().value!!, 1e-9)
    }
}
