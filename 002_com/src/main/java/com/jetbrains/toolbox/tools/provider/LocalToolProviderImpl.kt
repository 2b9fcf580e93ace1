/*
 * Runs a complete scan of the local tool install paths and broadcasts its progress on a shared
 * flow. A scan reads the current paths from the path manager and logs them. It then forwards each
 * update the scanner produces to subscribers, logging each one on the way. A mutex allows one scan
 * at a time, and an overlapping call does nothing.
 */
package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import org.tinylog.kotlin.Logger

class LocalToolProviderImpl(
    private val localToolScanner: LocalToolScanner,
    private val localToolPathManager: LocalToolPathManager,
) : LocalToolProvider {

    /**
     * With no replay or buffer, emit waits until every current subscriber has taken the event, and
     * a subscriber that joins later sees none of the earlier ones.
     */
    private val _update = MutableSharedFlow<DetectedToolUpdate>()
    override val update: SharedFlow<DetectedToolUpdate> = _update.asSharedFlow()

    private val completeScanLock = Mutex()

    override suspend fun initiateCompleteScan() {
        // tryLock fails instead of waiting while another scan holds the lock, so an overlapping
        // call returns without emitting anything.
        if (completeScanLock.tryLock()) {
            try {
                _update.emit(DetectedToolUpdate.ScanStarted)
                // The paths are read once because the getter builds a new list on each read, so
                // the logged paths and the scanned paths are the same list.
                val pathsToScan = localToolPathManager.pathsToScan
                pathsToScan.forEach {
                    Logger.debug("+++ Scanning ${it.path} with ${it.levels} levels +++")
                }

                // emitAll collects the scanner's flow in this coroutine, so the lock stays held
                // until that flow completes.
                _update.emitAll(
                    localToolScanner.scan(pathsToScan)
                        .onEach(::writeToLog)
                )
            } finally {
                // Sent even when scanning throws, so every ScanStarted is followed by a
                // ScanFinished; the lock is released even if sending it fails.
                try {
                    _update.emit(DetectedToolUpdate.ScanFinished)
                } finally {
                    completeScanLock.unlock()
                }
            }
        }
    }

    private fun writeToLog(toolUpdate: DetectedToolUpdate) {
        when (toolUpdate) {
            is DetectedToolUpdate.Changed -> {
                Logger.debug("=== Changed Tools ===")
                toolUpdate.tools.forEach {
                    Logger.debug(it)
                }
                Logger.debug("=====================")
            }
            is DetectedToolUpdate.Removed -> {
                Logger.debug("=== Removed Tools ===")
                toolUpdate.paths.forEach {
                    Logger.debug(it)
                }
                Logger.debug("=====================")
            }
            is DetectedToolUpdate.ScanFinished -> {
                Logger.debug("=== Scan finished ===")
            }
            is DetectedToolUpdate.ScanStarted -> {
                Logger.debug("=== Scan started ===")
            }
        }

    }
}
