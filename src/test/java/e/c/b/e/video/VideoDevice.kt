package e.c.b.e.video

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The device's part of playing a video under Robolectric: a VP8 decoder, which hands each frame on
 * as its picture and counts it, and a clock that runs.
 */
object VideoDevice {
    val decodedFrames = AtomicInteger()

    fun installVp8Decoder() {
        // Reset, so each install counts from 0.
        decodedFrames.set(0)
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, 1920, 1080)).setProfileLevels(arrayOf())
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("vp8.decoder").setCapabilities(capabilities).build())
        // 65536-byte input and output buffers.
        ShadowMediaCodec.addDecoder("vp8.decoder", ShadowMediaCodec.CodecConfig(65_536, 65_536) { frame, picture ->
            if (frame.hasRemaining()) decodedFrames.incrementAndGet()
            // The input is copied unchanged as the output picture, so nothing is really decoded.
            picture.put(frame)
        })
    }

    /** Lets the clock follow real time until [done], for a minute at most. */
    fun runClockUntil(done: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1)
        while (!done() && System.nanoTime() < deadline) {
            Thread.sleep(10)
            // The looper clock moves by the same 10 ms that were slept, which keeps it in step
            // with real time.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
    }
}
