/*
 * Reads an input stream as UTF-8 lines on a daemon thread started at construction. Each line is
 * emitted into a FinishMarkedSharedFlow of capacity 50, which is exposed as flow, and a completion
 * marker follows when reading stops.
 */
package com.jetbrains.app.daemon.openssh.impl.util

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import java.io.InputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

internal class InputStreamRepeatableFlow(id: String, private val inputStream: InputStream) {
   private val internalFlow = FinishMarkedSharedFlow<String>(50)
   private val thread = thread (isDaemon = true, name = "input stream reader $id") {
      Logger.info("id $id: starting listening for input")
      try {
         inputStream.bufferedReader(Charsets.UTF_8).useLines {
            it.forEach {
               // runBlocking holds the reader thread until the suspending emit returns.
               runBlocking {
                  internalFlow.emit(it)
               }
            }
         }
      } finally {
         // This sits in finally so that completion is signalled even when reading throws.
         runBlocking {
            internalFlow.emitCompletion()
         }
         Logger.info("id $id: finishing listening for input")
      }
   }

   /**
    * Subscription to flow will collect "backlog" of lines
    */
   val flow: Flow<String> get () = this.internalFlow.flow

   companion object
}
