/*
 * Plays a decoded animated image by mapping elapsed time to a frame index and drawing that frame.
 * Callers feed timestamps to update, which stores the frame in Compose state so readers recompose.
 * The draw method then decodes that frame into one reused bitmap and paints it.
 */
package compose.jewel

import androidx.compose.runtime.mutableStateOf
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Image

private class GifAnimation(private val codec: Codec) {
    private val bitmap = Bitmap().apply { allocPixels(codec.imageInfo) }
    /**
     * Frame durations are multiplied by one million so they share units with the nanoTime passed
     * to update.
     */
    private val durations = codec.framesInfo.map { it.duration * 1000000L  }
    private val totalDuration = durations.sum()
    private var startTime = -1L
    private var lastFrame = 0
    private var lastDuration = 0L
    private val frameState = mutableStateOf(0)

    internal var frame: Int
        get() = frameState.value
        set(value) { frameState.value = value }

    fun update(nanoTime: Long) {
        if (startTime == -1L) {
            startTime = nanoTime
        }

        // The zero check avoids a modulo by zero. For example, durations of 100 and 50 ms give a
        // 150 ms loop, so 160 ms elapsed maps to 10 ms and frame 0.
        val playbackTime = if (totalDuration == 0L) 0L else (nanoTime - startTime) % totalDuration
        frame = frameOf(playbackTime)
    }

    // Scans forward from the last matched frame, or from frame 0 once playback has wrapped around;
    // falls back to frame 0 when the end is reached.
    private fun frameOf(time: Long): Int {
        var duration = if (time < lastDuration) 0L else lastDuration
        var i = if (time < lastDuration) 0 else lastFrame

        // This branch is taken when there are no frames.
        return if (i >= durations.size) {
            lastFrame = 0
            lastDuration = 0
            0
        } else run {
            do {
                val j = i++
                if (duration + durations[j] > time) {
                    lastFrame = j
                    lastDuration = duration
                    return j
                }
                duration += durations[j]
            } while (i < durations.size)
            lastFrame = 0
            lastDuration = 0
            return 0
        }
    }

    fun draw(canvas: Canvas) {
        // Every draw overwrites the same bitmap, so only the current frame is kept.
        codec.readPixels(bitmap, frame)
        canvas.drawImage(Image.makeFromBitmap(bitmap), 0f, 0f)
    }
}
