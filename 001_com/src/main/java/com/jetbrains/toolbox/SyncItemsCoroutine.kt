/*
 * Under the registry's lock, compares the fetched entries with the value held in source. Only if
 * they differ does it store them and publish the event; otherwise it logs. Log text comes from a
 * file-private table decoded once on first access.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import kotlin.concurrent.withLock

suspend fun syncItems(registry: RegistryEntries, event: Event) {
    val lock = RegistryEntries.getLock(registry)
    lock.withLock {
        val entries = RegistryEntries.getEntries(registry)
        // Doing the compare, set and publish under one lock means that of two overlapping calls
        // only the first sees a change. The second finds equal entries and just logs.
        if (registry.source.get() != entries) {
            registry.source.set(entries)
            // runBlocking holds this thread until publish returns, so the lock is released only
            // after publishing.
            runBlocking { registry.publish(event) }
        } else {
            Logger.info(strings[2])
        }
    }
}

// Encrypted string table: length-prefixed chunks, each decoded with the same key.
private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(3)
    var count = 0
    val data = ""
    var length = 0x2f
    var index = 0
    while (true) {
        table[count++] = decode(84, data.substring(index, index + length))
        index += length
        if (index >= data.length) break
        length = data[index].code
        index++
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x71).toChar()
    }
    // With key 84, index 0 uses mask 86, so the first char is XORed with 84 xor 86 = 2.
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 86
            1 -> 88
            2 -> 103
            3 -> 123
            4 -> 74
            5 -> 100
            else -> 113
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
