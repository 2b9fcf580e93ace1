/*
 * Exposes a window of a SeekableByteChannel as a zip-signer DataSource; the window starts at
 * offset and, if size is given, holds size bytes. Each read checks the requested range against
 * size() with checkChunkValid, then adds this.offset to turn a window-relative offset into a
 * channel position. Slices share the same channel and only shift offset and size, so each read
 * sets the channel position before reading.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import java.io.IOException
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.channels.WritableByteChannel
import org.jetbrains.zip.signer.datasource.DataSource

/**
 * A [DataSource] based on a single file exposed as [SeekableByteChannel].
 */
class SeekableByteChannelDataSource(
    private val channel: SeekableByteChannel,
    private val offset: Long = 0L,
    val size: Long? = null,
) : DataSource {
    companion object {
        /**
         * By the overflow test both values are non-negative, so endOffset < offset only when the
         * sum wraps. With sourceSize 100, offset 40 and size 60 passes (end 100), while size 61
         * fails the last check.
         */
        private fun checkChunkValid(offset: Long, size: Long, sourceSize: Long) {
            val endOffset = offset + size // can overflow
            if (offset < 0) throw IndexOutOfBoundsException("offset: $offset")
            if (size < 0) throw IndexOutOfBoundsException("size: $size")
            if (offset > sourceSize) {
                throw IndexOutOfBoundsException("offset ($offset) > source size ($sourceSize)")
            }
            if (endOffset < offset) {
                throw IndexOutOfBoundsException("offset ($offset) + size ($size) overflow")
            }
            if (endOffset > sourceSize) {
                throw IndexOutOfBoundsException("offset ($offset) + size ($size) > source size ($sourceSize)")
            }
        }

        /**
         * Caps the direct buffer that feed allocates at 1 MiB.
         */
        private const val MAX_READ_CHUNK_SIZE = 1048576
    }

    init {
        if (offset < 0) throw IndexOutOfBoundsException("offset: $offset")
        // A null size means the window runs to the channel end, and size() rereads channel.size()
        // on every call.
        if (size != null && size < 0) throw IndexOutOfBoundsException("size: $size")
    }

    override fun getByteBuffer(offset: Long, size: Int): ByteBuffer {
        if (size < 0) throw IndexOutOfBoundsException("size: $size")
        val result = ByteBuffer.allocate(size)
        copyTo(offset, size, result)
        // copyTo leaves the position at the end of the data, so flip sets the position to 0 and
        // the limit to size for the caller.
        result.flip()
        return result
    }

    fun copyTo(offset: Long, size: Int, dest: ByteBuffer) {
        val sourceSize = size()
        checkChunkValid(offset, size.toLong(), sourceSize)
        if (size == 0) return
        // Checked before the limit is touched, so dest is unchanged on failure.
        if (size > dest.remaining()) throw BufferOverflowException()
        var offsetInFile = this.offset + offset
        var remaining = size
        val prevLimit = dest.limit()
        try {
            // Capping the limit stops a read from writing past size bytes into dest. finally
            // restores the caller's limit even if a read throws.
            dest.limit(dest.position() + size)
            while (remaining > 0) {
                // Set each time because slices share this channel, so its current position can't
                // be assumed.
                channel.position(offsetInFile)
                val chunkSize = channel.read(dest)
                offsetInFile += chunkSize
                remaining -= chunkSize
            }
        } finally {
            dest.limit(prevLimit)
        }
    }

    override fun size(): Long {
        return size ?: channel.size()
    }

    override fun slice(offset: Long, size: Long): DataSource {
        val sourceSize = size()
        checkChunkValid(offset, size, sourceSize)
        // A slice covering the whole window returns this. Otherwise offsets add up: slice(10, 50)
        // of a window at 100 reads channel bytes 110 to 159.
        return if (offset == 0L && size == sourceSize) this else {
            SeekableByteChannelDataSource(this.channel, this.offset + offset, size)
        }
    }

    /**
     * Copies given chunk to the specified [writableByteChannel].
     */
    fun feed(
        writableByteChannel: WritableByteChannel,
        offset: Long,
        size: Long
    ) {
        val sourceSize = size()
        checkChunkValid(offset, size, sourceSize)
        if (size == 0L) return
        var chunkOffsetInFile = this.offset + offset
        var remaining = size
        // Allocated once at min(size, 1 MiB) and reused. For example, 2.5 MiB is fed as chunks of
        // 1, 1 and 0.5 MiB.
        val buf = ByteBuffer.allocateDirect(remaining.coerceAtMost(MAX_READ_CHUNK_SIZE.toLong()).toInt())
        while (remaining > 0L) {
            val chunkSize = remaining.coerceAtMost(buf.capacity().toLong()).toInt()
            // The limit keeps each chunk to chunkSize bytes, and the inner loop reads until the
            // chunk is full or throws on EOF.
            buf.limit(chunkSize)
            channel.position(chunkOffsetInFile)
            var chunkRemaining = chunkSize
            while (chunkRemaining > 0) {
                val read = channel.read(buf)
                if (read < 0) throw IOException("Unexpected EOF encountered")
                chunkRemaining -= read
            }
            // flip exposes the chunk for writing, and clear resets the buffer for the next chunk.
            buf.flip()
            writableByteChannel.write(buf)
            buf.clear()
            chunkOffsetInFile += chunkSize
            remaining -= chunkSize
        }
    }
}
