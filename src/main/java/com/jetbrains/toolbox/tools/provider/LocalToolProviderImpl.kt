/*
 * Runs scans for locally installed tools and publishes their progress and results to subscribers
 * as one shared flow of updates. A complete scan emits ScanStarted, passes on every update from
 * the scanner's flow over the manager's paths, then emits ScanFinished. A single-path scan emits
 * one Changed update when a tool is found. Both kinds of scan hold the same mutex, so they never
 * overlap.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

internal class LocalToolProviderImpl(
    private val localToolScanner: LocalToolScanner,
    private val localToolPathManager: LocalToolPathManager,
) : LocalToolProvider {
    /**
     * With no replay or buffer, emit suspends until the current subscribers take each update, and
     * an update emitted while nobody is subscribed is dropped.
     */
    private val _update = MutableSharedFlow<DetectedToolUpdate>()
    override val update: SharedFlow<DetectedToolUpdate> = _update.asSharedFlow()
    private val completeScanLock = Mutex()

    override suspend fun initiateCompleteScan(skipIfAlreadyRunning: Boolean) {
        // With skipIfAlreadyRunning true, a call made while another scan holds the lock returns at
        // once without emitting anything; otherwise it suspends until the lock is free.
        if (!skipIfAlreadyRunning) {
            completeScanLock.lock()
        } else {
            if (!completeScanLock.tryLock()) return
        }

        try {
            _update.emit(DetectedToolUpdate.ScanStarted)
            val pathsToScan = localToolPathManager.pathsToScan

            pathsToScan.forEach {
                Logger.debug("+++ Scanning ${it.path} with ${it.levels} levels +++")
            }

            _update.emitAll(localToolScanner.scan(pathsToScan).onEach { writeToLog(it) })
        } finally {
            // NonCancellable lets emit run in this finally even after cancellation.
            // ScanFinished waits until every subscriber has taken it.
            withContext(NonCancellable) { _update.emit(DetectedToolUpdate.ScanFinished) }
            completeScanLock.unlock()
        }
    }

    /**
     * Waits for any running complete scan to finish, because both methods share the mutex.
     */
    override suspend fun initiateToolScan(path: Path) = completeScanLock.withLock {
        val detectedTool: DetectedToolInstance? = localToolScanner.scanTool(path)

        // When no tool is found, only a warning is logged and no Removed update is sent.
        if (detectedTool == null) {
            Logger.warn("Failed to detect tool under $path")
        } else {
            Logger.debug("=== Local Tool discovered ===")
            Logger.debug(detectedTool)
            _update.emit(DetectedToolUpdate.Changed(listOf(detectedTool)))
            Logger.debug("=============================")
        }
    }

    /**
     * Logging only; the scan flow calls it for each update before that update reaches subscribers.
     */
    private fun writeToLog(update: DetectedToolUpdate) {
        when (update) {
            is DetectedToolUpdate.Changed -> {
                Logger.debug("=== Changed Tools ===")
                update.tools.forEach { Logger.debug(it) }
                Logger.debug("=====================")
            }
            is DetectedToolUpdate.Removed -> {
                Logger.debug("=== Removed Tools ===")
                update.paths.forEach { Logger.debug(it) }
                Logger.debug("=====================")
            }
            is DetectedToolUpdate.ScanFinished -> Logger.debug("=== Scan finished ===")
            is DetectedToolUpdate.ScanStarted -> Logger.debug("=== Scan started ===")
        }
    }
}
