/*
 * Starts a session on the AuthManager, then tries publishState until it succeeds, the attempt
 * limit is reached or the handler check stops it. refresh is called only after a successful
 * publish.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.AuthManager
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class RetryTask(private val connector: AuthManager) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        runWithRetry()
    }


    fun runWithRetry() {
        // Fetched once before the loop, so the same value governs every attempt.
        val handlers = NativeGuiPump.getHandlers()
        connector.initSession()
        var listSize: Int? = null
        // Up to five attempts with exponential backoff (1s, 2s, 4s, ...).
        for (i in 0..4) {
           try {
               connector.publishState()
               listSize = 1
               break
           } catch (e: Throwable) {
               W7.i.a(e)
               // The sleep also runs after the final failure, so five failures wait 1+2+4+8+16 =
               // 31 seconds before giving up without refresh.
               Thread.sleep((1 shl i) * 1000L)
               // Retrying continues only while no handlers are returned.
               if (handlers != null) {
                   break
               }
           }
        }
        if (listSize != null) {
            connector.refresh()
        }
    }

}
