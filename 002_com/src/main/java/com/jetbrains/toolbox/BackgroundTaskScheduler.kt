/*
 * Runs registered suspend tasks again and again in the given scope. A loop started at construction
 * waits BACKGROUND_TASK_PERIOD each round, then, while holding the mutex, launches every
 * registered task as a child coroutine. All tasks in one round share a context from one
 * downloadManager.createSession() call. The mutex guards the task list, which both the loop and
 * schedule touch. Failures are logged and never end the loop.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import org.tinylog.kotlin.Logger

class BackgroundTaskScheduler(
    private val downloadManager: DownloadManager,
    private val coroutineScope: CoroutineScope
) {

    private val mutex = Mutex()
    /**
     * Read and changed only while holding mutex; entries are never removed.
     */
    private val tasks: MutableList<suspend () -> Unit> = mutableListOf()

    init {
        // Periodically runs every registered task, all sharing one download session per round
        coroutineScope.launch {
            while (true) {
                delay(BACKGROUND_TASK_PERIOD)
                mutex.withLock {
                    val session = downloadManager.createSession()
                    for (task in tasks) {
                        // Launching does not wait for the task, so the lock is released once all
                        // tasks are started; a slow task can still be running when the next round
                        // begins.
                        launch(session) {
                            try {
                                task()
                            } catch (t: Throwable) {
                                Logger.warn(t, "Background task has failed")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The add happens asynchronously, so the task first runs at the next round after the add, not
     * immediately.
     */
    fun schedule(task: suspend () -> Unit) {
        coroutineScope.launch {
            mutex.withLock {
                tasks.add(task)
            }
        }
    }

    fun runAndSchedule(initialDelay: Duration?, task: suspend () -> Unit) {
        coroutineScope.launch {
            // The one-off run gets its own session, separate from the periodic rounds.
            withContext(downloadManager.createSession()) {
                initialDelay?.let { delay(it) }
                try {
                    task()
                } catch (t: Throwable) {
                    Logger.warn(t, "Background task has failed")
                }
            }
        }
        // Registration is not delayed by initialDelay, so a periodic round may run the task before
        // its initial run does.
        schedule(task)
    }
}
