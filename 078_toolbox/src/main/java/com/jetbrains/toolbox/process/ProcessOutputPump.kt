package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.Item
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal class ProcessOutputPump(private val charset: Charset,
                                 private val onOutput: (String) -> Unit,
                                 private val streamSource: (Process) -> InputStream,
                                 private val process: Process) : () -> Unit {
  override fun invoke() = pumpOutput()

  fun pumpOutput() {
    // This function repeatedly fills the buffer, using repeated reads.
    // After each fill operation, it decodes the buffer, using failsafe decoder,
    // and outputs the resulting lines (line = sequence of zero or more non-linebreak symbols followed by zero or one linebreak chars)

    val flowState = FlowState.get()

    val repeatBufferWaitForOutput = 100L

    val outputSinceLastRepeatBufferWaitForOutputCounter = 5

    val byteBuffer = ByteBuffer.allocate(StreamBuffers.maxBufferSize)

    val lineDecoder = LineDecoder(charset, CharBuffer.allocate(StreamBuffers.bufferSize), onOutput)

    streamSource(process).use { stream ->
      var outputSinceLastWaitForOutput = 0
      try {
        while (process.isAlive && !Thread.currentThread().isInterrupted) {
          when (StreamBuffers.readIntoBuffer(stream, byteBuffer)) {
            ReadResult.NOT_AVAILABLE -> {
              outputSinceLastWaitForOutput++
              process.waitFor(repeatBufferWaitForOutput, TimeUnit.MILLISECONDS)
              if (flowState == null) {
                outputSinceLastWaitForOutput = 0
                lineDecoder.feed(byteBuffer)
              }
            }
            ReadResult.NEW_DATA_ARRIVED -> {
              outputSinceLastWaitForOutput = 0
              lineDecoder.feed(byteBuffer)
            }
            else -> {}
          }

          if (outputSinceLastWaitForOutput > outputSinceLastRepeatBufferWaitForOutputCounter) {
            outputSinceLastWaitForOutput = 0
            lineDecoder.flushPending()
          }

          if (flowState == null) {
            break
          }
        }

        // handle aftermath when process has terminated but some output stays in streams
        while (true) {
          val n = fillBufferOnce(byteBuffer, stream)
          if (n <= 0) {
            break
          }
          lineDecoder.feed(byteBuffer)
          if (flowState == null) {
            break
          }
        }
      } finally { // flush whatever output is still buffered
        lineDecoder.finish(byteBuffer)
      }
    }

    if (Item.current() != null) {
      FlowState.set("")
    }
  }

  /**
   * @returns number of bytes read
   */
  private fun fillBufferOnce(byteBuffer: ByteBuffer, stream: InputStream): Int {
    var totalReadCount = 0
    while (true) {
      val readCount = stream.read(
        byteBuffer.array(),
        byteBuffer.arrayOffset() + byteBuffer.position(),
        byteBuffer.remaining()
      )
      if (readCount > 0) {
        totalReadCount += readCount
        byteBuffer.position(byteBuffer.position() + readCount)
        Thread.yield()
        if (byteBuffer.hasRemaining()) {
          continue
        }
      }
      return totalReadCount
    }
  }
}
