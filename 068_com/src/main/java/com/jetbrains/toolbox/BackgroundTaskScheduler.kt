/*
 * Runs stored suspend tasks periodically, each pass in a new session from the download manager. A
 * loop started at construction waits BACKGROUND_TASK_PERIOD, then launches every stored task,
 * while schedule and runAndSchedule append tasks under the same mutex.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class BackgroundTaskScheduler(private val downloadManager: DownloadManager,
                              override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) : CoroutineScope {
    private val mutex = Mutex()
    /**
     * The loop reads this list and schedule appends to it, both under the mutex, so adds never
     * interleave with a pass.
     */
    private val tasks: MutableList<suspend () -> Unit> = mutableListOf()

    init {
        // Every period, run all scheduled tasks in a fresh download session
        launch {
            while (true) {
                delay(BACKGROUND_TASK_PERIOD)
                mutex.withLock {
                    val session = downloadManager.createSession()
                    tasks.forEach {
                        // The lock is released once all tasks are launched, not when they finish,
                        // so a slow task can overlap the next pass.
                        launch(session) {
                            try {
                                it()
                            } catch (e: Throwable) {
                                // Catching here keeps one failing task from ending the loop.
                                Logger.warn("" + e.message)
                            }
                        }
                    }
                }
            }
        }
    }

    fun schedule(task: suspend () -> Unit) {
        // The add is asynchronous, so a task can miss a pass that already holds the lock.
        launch {
            mutex.withLock {
                tasks.add(task)
            }
        }
    }

    fun runAndSchedule(initialDelay: Long? = null, task: suspend () -> Unit) {
        // The first run uses its own session; the periodic copies follow.
        launch(downloadManager.createSession()) {
            if (initialDelay != null) {
                delay(initialDelay)
            }
            task()
        }
        schedule {
            task()
        }
    }
}
