package com.jetbrains.toolbox

import kotlin.concurrent.withLock

/**
 * Under the sender's lock, runs its load step and uploads the built payload if there is one.
 */
private class SessionSaver(private val messageSender: MessageSender) : () -> Unit {

    override fun invoke() {
        saveIfPresent()
    }

    fun saveIfPresent(): Unit = messageSender.stateLock.withLock {
        messageSender.runLoadConfig()
        val data = messageSender.runBuildPayload()
        if (data == null) return@withLock
        messageSender.runUpload(data)
    }
}
