/*
 * Publishes tool-detection updates to subscribers of a shared flow. A complete scan asks the path
 * manager for paths, emits ScanStarted, forwards every update the scanner produces (logging each
 * one on the way), and then emits ScanFinished. A single-tool scan emits one Changed update, or
 * nothing when detection fails. One mutex serializes both kinds of scan, so their updates never
 * interleave in the flow.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import org.tinylog.kotlin.Logger

class LocalToolProviderImpl(
	private val localToolScanner: LocalToolScanner,
	private val localToolPathManager: LocalToolPathManager,
) : LocalToolProvider {

	/**
	 * With no replay or buffer, emit suspends until every current subscriber has taken the value,
	 * and values emitted while nobody collects are lost.
	 */
	private val _update = MutableSharedFlow<DetectedToolUpdate>()
	override val update: SharedFlow<DetectedToolUpdate> = _update.asSharedFlow()

	private val completeScanLock = Mutex()

	suspend fun initiateCompleteScan(skipIfAlreadyRunning: Boolean) {
		// Don't start another complete scan in case there's an already running one
		if(!skipIfAlreadyRunning) {
			// A false skip flag waits for the current holder. A true flag returns without emitting
			// anything, even when the lock is held by initiateToolScan rather than by another
			// complete scan.
			completeScanLock.lock()
		} else if(!completeScanLock.tryLock()) {
			return
		}
		try {
			_update.emit(DetectedToolUpdate.ScanStarted)
			val pathsToScan = localToolPathManager.getPathsToScan()
			for (pathToScan in pathsToScan) {
				Logger.debug("+++ Scanning ${pathToScan.path} with ${pathToScan.levels} levels +++")
			}
			_update.emitAll(localToolScanner.scan(pathsToScan).onEach { writeToLog(it) })
		} finally {
			// emit can throw after cancellation, so the unlock below sits in its own finally and
			// always runs.
			try {
				_update.emit(DetectedToolUpdate.ScanFinished)
			} finally {
				completeScanLock.unlock()
			}
		}
	}

	override suspend fun initiateToolScan(path: Path) {
		// This waits for any running complete scan, so this Changed update never lands between
		// that scan's ScanStarted and ScanFinished.
		completeScanLock.withLock {
			when (val detectedLocalTool = localToolScanner.scanTool(path)) {
				null -> Logger.warn("Failed to detect tool under $path")
				else -> {
					Logger.debug("=== Local Tool discovered ===")
					Logger.debug(detectedLocalTool)
					_update.emit(DetectedToolUpdate.Changed(listOf(detectedLocalTool)))
					Logger.debug("=============================")
				}
			}
		}
	}

	/**
	 * This only logs, and as an onEach action the update still reaches subscribers unchanged.
	 */
	private fun writeToLog(it: DetectedToolUpdate) {
		when (it) {
			is DetectedToolUpdate.Changed -> {
				Logger.debug("=== Changed Tools ===")
				it.tools.forEach { tool -> Logger.debug(tool) }
				Logger.debug("=====================")
			}
			is DetectedToolUpdate.Removed -> {
				Logger.debug("=== Removed Tools ===")
				it.paths.forEach { path -> Logger.debug(path) }
				Logger.debug("=====================")
			}
			is DetectedToolUpdate.ScanStarted -> Logger.debug("=== Scan started ===")
			is DetectedToolUpdate.ScanFinished -> Logger.debug("=== Scan finished ===")
		}
	}

}
