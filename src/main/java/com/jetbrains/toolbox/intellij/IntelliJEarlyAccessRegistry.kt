package com.jetbrains.toolbox.intellij

import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Reads early-access-registry.txt as alternating key and value lines, lets [update] change the values
 * and writes them back through a temporary file that then replaces the original.
 */
internal fun updateIntelliJEarlyAccessRegistry(
    fileSystem: FileSystem,
    configDirectory: Path,
    update: (MutableMap<String, String>) -> Unit
) {
    val earlyAccessRegistry = configDirectory.resolve("early-access-registry.txt")
    // Insertion order keeps entries in file order when written back; a repeated key keeps its
    // first position but takes the last value.
    val registryValues = LinkedHashMap<String, String>()

    if (fileSystem.exists(earlyAccessRegistry)) {
        fileSystem.source(earlyAccessRegistry).buffer().use { source ->
            while (!source.exhausted()) {
                val key = source.readUtf8Line()
                // A trailing key without a value line is stored with an empty value.
                val value = source.readUtf8Line()
                if (key != null) {
                    registryValues[key] = value ?: ""
                }
            }
        }
    }

    update(registryValues)

    val tempFile = configDirectory.resolve("early-access-registry_tmp.txt")
    fileSystem.sink(tempFile).buffer().use { sink ->
        registryValues.forEach { (key, value) ->
            sink.writeUtf8(key + "\n")
            sink.writeUtf8(value + "\n")
        }
    }
    // The complete file replaces the registry in one move, so readers never see a half-written
    // file.
    fileSystem.atomicMove(tempFile, earlyAccessRegistry)
}
