/*
 * Keeps the root folder for cached product files, restores it from saved state and moves the cache
 * when that saved path changes. The constructor reads the stored path, makes sure a metadata
 * folder exists under it and sets `baseDir`, which every other method reads. `listInstalled` and
 * `loadFrom` pass `baseDir` to a new `DirectoryScanner`. `switchTo` moves the cache folder through
 * `moveCache`, then saves the new path with `applyState`, or puts `baseDir` back if the move
 * fails.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class CacheInstaller(
    stateManager: StateManager,
    private val logger: Logger,
) {
    companion object {
        private val strings: Array<String> = decodeStrings()

        // String table, stored XOR-encoded in length-prefixed chunks split over two segments
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(33)
            var count = 0
            // The count returned by the first segment is the start index for the second, so both
            // segments fill one shared table in order.
            count = decodeSegment("", '\u001a', 120, table, count)
            decodeSegment("", '\t', 65, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeSegment(data: String, firstLength: Char, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength.code
            var index = 0
            while (true) {
                // Each chunk's length comes from the character before it, or from `firstLength`
                // for the first chunk. For example, a length of 3 takes three characters, and the
                // next character gives the next chunk's length.
                table[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= data.length) return count
                chunkLength = data[index].code
                index++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk is XORed with a fixed value before the position-based pass
                // in `decode`.
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask depends on the character's position modulo 7, so index 8 uses the same
                // mask as index 1. Each character is XORed with both the key and that mask.
                val mask = when (i % 7) {
                    0 -> 70
                    1 -> 49
                    2 -> 70
                    3 -> 2
                    4 -> 97
                    5 -> 123
                    else -> 57
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private var baseDir: File
    /**
     * This getter builds the path from `baseDir` each time it is read, so it follows any change to
     * `baseDir`.
     */
    private val cacheDir: File get() = File(baseDir, strings[11])

    init {
        val initialDir = stateManager.getState().let { File(it.path) }
        W7.i.b("${strings[24]}$initialDir${strings[5]}")

        val metaDir = File(initialDir, strings[9])
        // The metadata folder is created before `baseDir` is set, so scans find it even on first
        // start.
        if (!metaDir.exists()) metaDir.mkdirs()

        baseDir = initialDir
    }

    fun listInstalled(): List<ProductDescriptor> {
        // A new scanner is built on each call, so the result always reflects the current
        // `baseDir`.
        val finder = DirectoryScanner(baseDir)
        return finder.listInstalled()
    }

    fun loadFrom(channel: ChannelLocation, entryFile: File, entry: ProductEntry): ProductDescriptor {
        if (channel.isDetected) fail(strings[23])

        val finder = DirectoryScanner(baseDir)
        // The `!!` turns a null descriptor into a NullPointerException. A descriptor is null when
        // it is missing, too large, unparsable or incomplete.
        return finder.findDescriptor(channel, entryFile.canonicalPath, entry)!!
    }

    fun switchTo(stateManager: StateManager, callback: VersionManager) {
        val newLocation = stateManager.getState().let { File(it.path) }

        // `File` equality compares path strings, so two different spellings of the same folder
        // still count as a change.
        if (baseDir != newLocation) {
            stateManager.getLabels().logInfo("${strings[29]}$newLocation")

            CoroutineLauncher.launch {
                val previousBase = baseDir
                try {
                    // The old cache path must be read before `baseDir` changes, because the
                    // `cacheDir` getter is derived from it. After the assignment, `cacheDir` gives
                    // the target path.
                    val oldCache = cacheDir
                    baseDir = newLocation

                    if (moveCache(oldCache, cacheDir)) {
                        applyState(stateManager, "Cache migrated: $newLocation")
                        callback.invalidate()
                    } else {
                        // Restoring `baseDir` here and in the catch block keeps the object
                        // pointing at the folder that still holds the cache.
                        baseDir = previousBase
                        stateManager.getLabels().logError("Failed to relocate cache", true)
                    }
                } catch (e: Throwable) {
                    baseDir = previousBase
                    W7.i.d(e, "Critical error relocating cache")
                    stateManager.getLabels().logError("Critical error while relocating cache: ${e.localizedMessage}", true)
                }
            }
        }
    }

    fun resolveVersionDir(productTitle: String, versionTag: String): File {
        // The result is the cache folder from the `cacheDir` getter with two more levels. For
        // example, title `X` and tag `1.0` give `<cache>/X/1.0` through `resolveChild`.
        return File(baseDir, strings[11])
            .resolveChild(productTitle)
            .resolveChild(versionTag)
    }

    fun resolveEntryDir(versionTag: String, entry: ProductEntry): File {
        // This local `baseDir` hides the field and holds the version folder, which the entry's
        // channel name is then appended to.
        val baseDir = resolveVersionDir(entry.title, versionTag)
        return File(baseDir, entry.channel)
    }

    private fun moveCache(sourcePath: File, targetPath: File): Boolean {
        W7.i.b("${strings[15]}$sourcePath${strings[25]}$targetPath")
        // An existing target is refused before anything moves, so existing data there is never
        // merged or overwritten.
        if (targetPath.exists()) {
            W7.i.d(strings[10])
            fail(strings[2])
        }

        try {
            moveFile(sourcePath, targetPath)
        } catch (e: Throwable) {
            W7.i.d(e, "${strings[13]}$sourcePath${strings[6]}$targetPath")
            W7.i.b(strings[0])

            try {
                // If a direct move throws, the fallback is to copy and then delete the source.
                copyRecursively(sourcePath, targetPath)
            } catch (e2: Throwable) {
                W7.i.d(e2, "${strings[14]}$sourcePath${strings[30]}$targetPath")
                try {
                    // A partial copy is removed before `fail`. If the removal itself fails, the
                    // error is only logged.
                    deleteFile(targetPath)
                } catch (e: Throwable) {
                    W7.i.d(e, strings[16])
                }
                fail("${strings[26]}$sourcePath${strings[30]}$targetPath")
            }

            W7.i.b("${strings[21]}$targetPath${strings[1]}$sourcePath")

            try {
                // A failed delete of the source is only logged. The method still returns true, and
                // the source folder stays on disk.
                deleteFile(sourcePath)
            } catch (e: Throwable) {
                W7.i.d(e, strings[4])
            }

            return true
        }

        W7.i.b("${strings[12]}$targetPath")
        return true
    }

    private fun applyState(stateManager: StateManager, message: String) {
        W7.i.d(message)
        // This saves `baseDir`, which the caller has already switched to the new location, as the
        // stored path.
        stateManager.mutateState({ it.apply { path = baseDir.absolutePath } })
        logger.logDebug(message)
        CacheHelper.fire(stateManager.getStatus())
    }
}
