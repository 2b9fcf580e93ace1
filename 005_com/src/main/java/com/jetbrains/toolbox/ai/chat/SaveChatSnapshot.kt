/*
 * Saves a database snapshot as JSON under the worker's chat storage root. It writes a ".tmp" file
 * next to the stored snapshot, then moves that file onto dbPath.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.dbJson
import fleet.kernel.DurableSnapshotWithPartitions
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.encodeToStream
import okio.Path
import okio.buffer
import okio.use

private class SaveChatSnapshot(
  private val worker: ChatWorkerImpl,
  private val chatFileName: String,
  private val dbPath: Path,
) {
  @OptIn(ExperimentalSerializationApi::class)
  suspend operator fun invoke(scope: CoroutineScope, snapshot: DurableSnapshotWithPartitions) {
    // Written to a temporary file first, then moved over the stored snapshot
    val tempPath = worker.chatStorageRootPath / "$chatFileName.tmp"

    // The directory is created before the temporary sink is opened, so the write does not depend
    // on the directory already being there.
    worker.filesystem.createDirectories(worker.chatStorageRootPath)
    // With mustCreate = false, a leftover temporary file is overwritten rather than causing an
    // error.
    worker.filesystem.sink(tempPath, mustCreate = false).buffer().use { sink ->
      dbJson.encodeToStream(DurableSnapshotWithPartitions.serializer(), snapshot, sink.outputStream())
    }
    // With mustExist = false, the first save, when there is no old file yet, does not fail.
    worker.filesystem.delete(dbPath, mustExist = false)
    worker.filesystem.atomicMove(tempPath, dbPath)
  }
}
