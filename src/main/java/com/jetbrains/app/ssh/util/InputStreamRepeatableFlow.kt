/*
 * Reads an input stream on an IO coroutine, publishing each raw chunk to a byte flow and splitting
 * the same bytes into UTF-8 lines for a string flow. Both flows are built with REPLAY and get
 * their finish marker when the reader ends, normally or not. awaitFinish suspends until that
 * reader has finished.
 */
package com.jetbrains.app.ssh.util

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.abs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InputStreamRepeatableFlow(cs: CoroutineScope, id: String, private val inputStream: InputStream) {
    private val byteArrayFlowImpl = FinishMarkedSharedFlow<ByteArray>(REPLAY)
    val byteArrayFlow : Flow<ByteArray> get() = byteArrayFlowImpl.flow

    private val stringFlowImpl = FinishMarkedSharedFlow<String>(REPLAY)
    val flow: Flow<String> get() = stringFlowImpl.flow

    private val job = cs.launch(CoroutineName("input stream byte reader $id") + Dispatchers.IO) {
        Logger.debug("$id: starting listening for input")
        try {
            inputStream.use {
                val buffer = ByteArray(8192)
                var unfinishedLine = ByteArrayOutputStream()
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read == -1) {
                        // At end of stream, leftover bytes become a final line only if non-empty,
                        // so a trailing newline adds no empty line.
                        val lastString = unfinishedLine.toString(Charsets.UTF_8)
                        if (lastString.isNotEmpty()) {
                            stringFlowImpl.onNext(lastString)
                        }
                        break
                    }

                    // Copied because the buffer is overwritten by the next read.
                    val newData = buffer.copyOfRange(0, read)
                    byteArrayFlowImpl.onNext(newData)
                    var idx = 0
                    while (idx < newData.size) {
                        val currentByte = newData[idx]
                        // Positive means keep the byte; negative means end the line and skip that
                        // many bytes. For "a\r\nb", the \r sees \n next and gives -2, emitting "a"
                        // and skipping both. A lone \r gives 1 and stays in the line.
                        val advance: Int = when (currentByte) {
                            '\n'.code.toByte() -> -1
                            '\r'.code.toByte() -> {
                                if (newData.getOrNull(idx + 1) == '\n'.code.toByte()) -2 else 1
                            }

                            else -> 1
                        }

                        if (advance > 0) {
                            unfinishedLine.write(currentByte.toInt())
                            idx += advance
                        } else {
                            // Splitting only at \n or \r keeps multibyte UTF-8 characters whole,
                            // since those bytes never occur inside one.
                            val s = unfinishedLine.toString(Charsets.UTF_8)
                            stringFlowImpl.onNext(s)
                            unfinishedLine = ByteArrayOutputStream()
                            idx += abs(advance)
                        }
                    }
                }
            }
        } finally {
            Logger.debug("$id: finishing listening for input")
            // NonCancellable lets the finish markers go out even when the reader was cancelled.
            withContext(NonCancellable) {
                byteArrayFlowImpl.onFinish()
                stringFlowImpl.onFinish()
            }
        }
    }

    suspend fun awaitFinish() {
        job.join()
    }

    companion object {
        private const val REPLAY = 50
    }
}
