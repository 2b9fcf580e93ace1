/*
 * Fills an array-backed ByteBuffer from an InputStream, reading beyond the first call only when
 * bytes are already available, and exposes 16 KiB and 32 KiB buffer sizes.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

private const val MAX_BUFFER_SIZE = 0x8000
private const val BUFFER_SIZE = 0x4000

// Reads until the stream has nothing more available or the buffer is full
@Suppress("unused")
fun readIntoBuffer(stream: InputStream, buffer: ByteBuffer): ReadResult {
	var totalRead = 0
	while (true) {
		val read: Int = stream.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
		if (read <= 0) {
			break
		}
		totalRead += read
		buffer.position(buffer.position() + read)

		Thread.yield()

		// Reads again only while room remains and available() reports bytes; end of stream or a
		// zero-byte first read gives NOT_AVAILABLE.
		if (buffer.hasRemaining() && stream.available() > 0) {
			continue
		}

		break
	}

	return if (totalRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

@Suppress("unused")
fun getBufferSize(): Int = BUFFER_SIZE

@Suppress("unused")
fun getMaxBufferSize(): Int = MAX_BUFFER_SIZE
