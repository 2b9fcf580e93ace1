/*
 * Turns a set of scan paths into a flow of detected-tool updates, or checks one tool path on
 * demand; that single check's result may be null.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance

import kotlinx.coroutines.flow.Flow

import okio.Path

interface LocalToolScanner {
    fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate>
    suspend fun scanTool(toolPath: Path): DetectedToolInstance?
}
