package org.jetbrains.crystal.animations

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Image

/**
 * Plays the frames of an animated image: [update] takes the frame clock and picks the frame due at
 * that time (each frame lasts as long as the image says, and the animation loops), [draw] draws
 * that frame at the canvas origin.
 */
class GifAnimation(private val codec: Codec) {
    private val bitmap = Bitmap().apply { allocPixels(codec.imageInfo) }
    private val frameDurations: List<Int> = codec.framesInfo.map { it.duration.coerceAtLeast(1) }
    private val totalDuration: Int = frameDurations.sum()
    private var startNanos = -1L
    private var decodedFrame = -1
    private var currentFrame = 0

    fun update(nanos: Long) {
        if (startNanos < 0) startNanos = nanos
        if (frameDurations.size <= 1 || totalDuration <= 0) {
            currentFrame = 0
            return
        }
        var elapsed = (((nanos - startNanos) / 1_000_000) % totalDuration).toInt()
        var frame = 0
        while (elapsed >= frameDurations[frame]) {
            elapsed -= frameDurations[frame]
            frame++
        }
        currentFrame = frame
    }

    fun draw(canvas: Canvas) {
        if (decodedFrame != currentFrame) {
            codec.readPixels(bitmap, currentFrame)
            decodedFrame = currentFrame
        }
        canvas.drawImage(Image.makeFromBitmap(bitmap), 0f, 0f)
    }
}
