package com.jetbrains.toolbox.ex.rhizome

import com.jetbrains.libraries.ex.serialization.json.writeJsonSafely
import com.jetbrains.rhizomedb.dbJson

import fleet.kernel.DurableSnapshotWithPartitions
import fleet.kernel.StorageKey
import fleet.kernel.withStorage

import java.nio.file.Path

import kotlin.io.path.exists
import kotlin.io.path.inputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.decodeFromStream

/**
 * Runs [block] with a storage that is loaded from [filePath] and saved back to it.
 *
 * A missing file yields an empty snapshot; saving goes through [writeJsonSafely].
 */
suspend fun <T> withSafelySerializedStorage(
    filePath: Path,
    storageKey: StorageKey,
    autoSaveDebounceMs: Long = 1000L,
    block: suspend CoroutineScope.() -> T
): T =
    withStorage(
        storageKey = storageKey,
        autoSaveDebounceMs = autoSaveDebounceMs,
        load = {
            if (filePath.exists()) {
                // The stream is closed once decoding ends, even when it throws; a malformed or
                // partial file is not replaced by an empty snapshot but fails the load.
                filePath.inputStream().use { input ->
                    dbJson.decodeFromStream(DurableSnapshotWithPartitions.serializer(), input)
                }
            } else {
                // Only a missing file starts from an empty snapshot, so the first run needs no
                // file on disk.
                DurableSnapshotWithPartitions.empty
            }
        },
        save = { partitions -> dbJson.writeJsonSafely(filePath, DurableSnapshotWithPartitions.serializer(), partitions) },
        block = block
    )
