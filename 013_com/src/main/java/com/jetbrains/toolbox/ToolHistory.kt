/*
 * Keeps a history of tool install events in two lists and a stored document, and picks among
 * offered tool versions using that history. The constructor replays the document's saved items,
 * and each later event goes through track. Both paths pass every event to addEntry, which reads
 * the event name to either push its record onto the front of records or pop the front one. The
 * lookup methods walk records from the front, so the most recent push is checked first. Any
 * failure clears the document and both lists, and track then writes the cleared document to the
 * file.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Keeps the history of tool install events.
 *
 * It is initialized with a JSON document and updates it as tools are tracked,
 * writing it out to the given file on every change.
 *
 * It offers several ways to choose between available tool versions based on that history.
 */
@Suppress("unused")
class ToolHistory
{
    // File that track rewrites in full after each accepted event and after each reset.
    private val file: File
    // Snapshots in the order they were accepted; emptied whenever the history resets.
    private val entries = mutableListOf<Snapshot>()
    // Newest first: push names insert at index 0 and pop names remove index 0.
    private val records = mutableListOf<ProductInfo2>()

    private var store: Zga

    constructor(file: File, root: Zga)
    {
        this.file = file
        store = root

        // Deserialize the old objects.
        root.Zc(strings[7]).getArrayOrEmpty().forEach { item ->
            val entry = item.getObjectOrEmpty()
            // Each saved item is replayed through addEntry in stored order, so records ends up as
            // it was after the last saved event.
            val info = ProductInfo2(entry.Zc(strings[3]).getObjectOrEmpty())

            // Items with an invalid record are logged and skipped, so they reach neither entries
            // nor records.
            if (!info.isValid)
            {
                Logger.Za(strings[15])
            }
            else
            {
                val snapshot = Snapshot(
                        entry.Zc(strings[19]).getStringOrDefault(),
                        info,
                        entry.Zc(strings[26]).getStringOrDefault().toInstant())
                entries += snapshot

                try
                {
                    addEntry(snapshot)
                } catch (ex: Throwable)
                {
                    Logger.Zb(ex.message)
                    // Clear the document.
                    store = buildObject()
                    records.clear()
                    entries.clear()

                    // forEach is inline, so this return leaves the constructor itself and no later
                    // items are replayed.
                    return // no point in continuing
                }
            }
        }
    }

    fun track(tool: InstalledTool, name: String, ts: Instant = Instant.now())
    {
        // This name restarts the history with only this event; selectItem passes the same name, so
        // a fallback choice discards all earlier history.
        if (name == strings[11])
        {
            store = buildObject()
            records.clear()
            entries.clear()

        }
        val entry = Snapshot(name, tool.info, ts)

        try
        {
            // addEntry throws before changing records when the name is unknown or a pop lacks
            // records, so those cases jump straight to the catch.
            addEntry(entry)

            if (!store.Za(strings[10]))
            {
                store.Za(strings[7], arrayOf())
            }

            store.Zc(strings[7]).toArray().Zb(objectOf(
                    strings[3] to entry.status.serialize(),
                    strings[28] to entry.name,
                    strings[26] to entry.timestamp,
            ))

            JsonFiles.writeJson(file, store)
            // Added only after the write succeeds, although addEntry has already changed records
            // by then.
            entries += entry
        } catch (ex: Throwable)
        {
            // Failures here are logged and not rethrown to the caller of track.
            Logger.Zd(ex, strings[25])
            // Clear the document.
            store = buildObject()
            records.clear()
            entries.clear()

            try
            {
                // Write out the document.
                JsonFiles.writeJson(file, store)
            } catch (ex: Throwable)
            {
                Logger.Zc(ex, strings[13] + file)
            }
        }

    }

    private fun addEntry(entry: Snapshot)
    {
        when (entry.name)
        {
            strings[1]         ->
            {
                records.add(0, entry.status)
            }
            strings[24]           ->
            {
                records.add(0, entry.status)
            }
            strings[22], strings[20] ->
            {
                // Two records are needed so that records.first() still exists after the removal
                // below.
                if (records.size < 2)
                {
                    throw java.lang.Exception(strings[23] + file)
                }

                records.removeAt(0)

                // A mismatch is only logged. For example, records [B, A] with a pop whose status
                // is A removes B, leaving [A], so nothing is logged.
                if (records.first() != entry.status)
                {
                    Logger.Za(strings[17] + records.first() + strings[21] + entry.status)
                }
            }
            else                  ->
            {
                throw Exception(strings[14] + entry.name)
            }
        }
    }

    // Fewer than two tools gives null. Otherwise the newest record whose build differs from
    // online[0] picks the first online tool with that build.
    fun findMatch(online: List<InstalledTool>): InstalledTool?
    {
        if (online.size < 2)
        {
            return null
        }

        val curr = findRecord(online[0].version)
        if (curr != null)
        {
            for (item in online)
            {
                if (item.version == curr.buildNumber)
                {
                    return item
                }
            }
        }

        return null
    }

    fun findRecord(buildNumber: String): ProductInfo2?
    {
        for (record in records)
        {
            // Records with a timestamp before now are skipped; a null timestamp passes. With
            // records [v3, v2] and buildNumber v3, v2 is returned if its timestamp is null or not
            // yet past.
            if (record.buildNumber != buildNumber && record.timestamp?.isBefore(Instant.now()) != true)
            {
                return record
            }
        }

        return null
    }

    // Ordering example: versions [a, b, c] and records with builds [c, a] give [c, a, b]. A tool
    // that matches a later record again is not added twice, because it was already removed from
    // tmp.
    fun groupByKey(versions: List<InstalledTool>): List<InstalledTool>
    {
        if (versions.size < 2)
        {
            return versions
        }
        else
        {
            val tmp: MutableCollection<InstalledTool> = versions.toMutableList()
            val result = mutableListOf<InstalledTool>()

            for (record in records)
            {
                // Look for all listed versions that match the current record.
                val found = tmp.filter { it.version == record.buildNumber }

                // Move them to the result set and remove from the tmp set.
                result.addAll(found)
                tmp.removeAll(found)

                Logger.Za("${strings[16]}${record.name} ${record.buildNumber}${strings[27]}")
            }

            // Add in all entries that do not have a history entry.
            result.addAll(tmp)
            return result
        }
    }

    // Records form the outer loop, so the newest record with any available match wins, whatever
    // order available has.
    fun selectItem(available: List<InstalledTool>): InstalledTool
    {
        if (records.isNotEmpty())
        {
            records.forEach { record ->
                available.forEach { version ->
                    if (version.version == record.buildNumber)
                    {
                        // If we find a match, assume this is the
                        // version to be installed.
                        return version
                    }
                }
            }
            Logger.Za(strings[31])
        }

        // Just take the first choice.
        return available.first().apply {
            track(this, strings[11])
        }
    }

    companion object
    {
        // Built once, when the companion object is initialized.
        private val strings: Array<String> = decodeTable()

        // The string table is stored as two packed, XOR-masked blobs; every chunk
        // after the first one of a blob is prefixed by its length.
        private fun decodeTable(): Array<String>
        {
            val table = arrayOfNulls<String>(32)
            var count = 0

            // Each triple gives a blob, its key and the length of its first chunk.
            for ((blob, key, firstLength) in arrayOf(Triple("", 38, 9), Triple("", 20, 12)))
            {
                var length = firstLength
                var pos = 0
                while (true)
                {
                    table[count++] = decode(key, blob.substring(pos, pos + length))
                    pos += length
                    if (pos >= blob.length)
                    {
                        break
                    }
                    // The length prefix is read as a char code and then skipped.
                    length = blob[pos].code
                    pos++
                }
            }

            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decode(key: Int, chunk: String): String
        {
            val chars = chunk.toCharArray()
            // A one-character chunk gets an extra xor with 4 before the main pass.
            if (chars.size < 2)
            {
                chars[0] = (chars[0].code xor 4).toChar()
            }

            for (index in chars.indices)
            {
                val mask = when (index % 7)
                {
                    0    -> 49
                    1    -> 33
                    2    -> 55
                    3    -> 29
                    4    -> 93
                    5    -> 105
                    else -> 4
                }
                // Each char is xored with the key xor a mask that cycles through seven values by
                // index.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }
    }
}
