/*
 * Loads the chat database snapshot from dbPath by decoding its JSON with dbJson, or returns the
 * empty snapshot when no file exists there.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.dbJson
import fleet.kernel.DurableSnapshotWithPartitions
import kotlinx.serialization.json.decodeFromStream
import okio.Path
import okio.buffer
import kotlin.io.use

fun ChatWorkerImpl.loadSnapshot(dbPath: Path): DurableSnapshotWithPartitions {
    val data: DurableSnapshotWithPartitions

    if (filesystem.exists(dbPath)) {
        // use closes the buffered source even when decoding throws, and a decode error propagates
        // to the caller.
        data = filesystem.source(dbPath).buffer().use { source ->
            dbJson.decodeFromStream(
                DurableSnapshotWithPartitions.serializer(),
                source.inputStream()
            )
        }
    } else {
        data = DurableSnapshotWithPartitions.empty
    }
    return data
}
