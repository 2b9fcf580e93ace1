/*
 * Makes one pass over the local entries of a snapshot of app state, giving each entry that is not
 * ready and has more instances than allowed to the client's delegateScan. Without a resolver
 * registration for the parent task, nothing is scanned.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

private class ScanTask(private val client: ClientModule, private val hidden: Boolean) : () -> Unit {
    override fun invoke() {
        W8.i.b(strings[6])
        val appState = client.appState.current()
        val job = client.taskRunner.addTask(strings[3], if (hidden) ProgressMode.HIDDEN else ProgressMode.INFERIOR)
        val registration = client.resolver.registerUpdate(job)
        if (registration == null) {
            W8.i.d(strings[1])
            if (!hidden) {
                client.errorReporter.report(strings[2])
            }
            return
        }
        try {
            for (item in appState.localEntries) {
                // Stops the whole pass once the registration reports running; the outer finally
                // still refreshes state and finishes the parent job.
                if (registration.isRunning) {
                    return
                }
                if(!item.isReady) {
                    // Hidden runs allow the configured maximum and visible runs allow one; for
                    // example, a hidden run with a maximum of 2 scans an entry with 3 instances
                    // but skips one with 2.
                    val max = if(hidden) client.uiQueue.settings().maxInstances() else 1
                    val instances = item.instances
                    if(instances.size > max) {
                        var paths = mutableListOf(item.current.installPath)
                        // Only a limit of exactly 2 adds the secondary install path, and only if a
                        // secondary exists.
                        if(max == 2) {
                            item.secondary?.let { paths.add(it.installPath) }
                        }
                        val scanJob = client.resolver.createAndRegister(item.current, strings[0], if (hidden) ProgressMode.HIDDEN else ProgressMode.INFERIOR)
                        if (scanJob == null) {
                            W8.i.b(strings[5] + item.current + strings[4])
                            continue
                        }
                        // Starts scanJob when the registration's started stream emits.
                        registration.started.subscribe(SyncJobCompleter(scanJob))
                        try {
                            client.delegateScan(instances, paths, registration)
                        } catch (err: Throwable) {
                            if (!hidden) {
                                client.errorReporter.report(err.message ?: err.toString())
                            }
                        } finally {
                            // Runs whether or not the scan threw, so every created scanJob is
                            // finished.
                            client.stateTracker.refresh()
                            scanJob.finish()
                        }
                    } else {
                        continue
                    }
                }
            }
        } finally {
            client.stateTracker.refresh()
            job.finish()
        }
    }

    companion object {
        private val strings: Array<String> by obfuscatedStrings()
    }
}
