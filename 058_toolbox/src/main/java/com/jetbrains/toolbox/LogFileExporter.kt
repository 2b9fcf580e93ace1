/*
 * Runs a product's pending job as an external process when the product is installed, updated or
 * paused. It records two things in the product's channel-location artifact: an installation name
 * and the last registration value it applied. Install and update use the register path, and pause
 * uses the unregister path. The stored value decides whether a command runs at all and which one.
 * Each run sits inside an indeterminate progress task that is finished even when the run throws.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Runs the commands of a product's pending job: the register or re-register command on install
 * and update, the unregister command on pause. The last registered value is kept per channel location.
 */
class LogFileExporter(
    private val artifactStore: FileArtifactStore,
    private val itemProvider: InstanceProvider,
    private val progressReporter: UpdateChecker
) : BaseInstallHandler() {
    companion object {
        private val strings: Array<String>

        /**
         * Fills the string table once, when the companion object is initialised; the order of the
         * unpack calls fixes the index of every strings[i] used below.
         */
        init {
            val decoded = ArrayList<String>(36)
            unpack("", '/'.code, 111, decoded)
            unpack("", '\u000c'.code, 24, decoded)
            strings = decoded.toTypedArray()
        }

        /** Splits a packed literal into length-prefixed segments and decodes each one with the given key. */
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // Position starts at -1, so the first increment lands on index 0 with firstLength as
            // the length; every later segment's length is read from the character just before it.
            var position = -1
            var length = firstLength
            while (true) {
                position++
                out.add(decode(key, toChars(packed.substring(position, position + length))))
                position += length
                if (position >= packed.length) return
                length = packed[position].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Segments of fewer than two characters get an extra xor with 0x56 before the shared
            // decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters and is xored with the key, so the same
                // character decodes differently at different positions.
                val mask = when (index % 7) {
                    0 -> 123
                    1 -> 44
                    2 -> 115
                    3 -> 25
                    4 -> 50
                    5 -> 99
                    else -> 86
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val name: String
        get() = strings[2]

    private fun hasPendingJob(o: ProductDescriptor): Boolean {
        return o.metadata().pendingJob() != null
    }

    override fun onInstall(o: ProductDescriptor) {
        if (!hasPendingJob(o)) return
        exportMove(o)
    }

    override fun onUpdate(oldProduct: ProductDescriptor, newProduct: ProductDescriptor) {
        // Update acts on the old product's descriptor and pending job, not on the new one's.
        if (!hasPendingJob(oldProduct)) return
        exportMove(oldProduct)
    }

    override fun onCancel(o: ProductDescriptor) {
    }

    override fun onPause(o: ProductDescriptor) {
        if (!hasPendingJob(o)) return
        exportCopy(o)
    }

    override fun onRepair(o: ProductDescriptor) {
    }

    /**
     * Reads each installation id only once; an instance whose artifact is missing or holds no
     * string adds no name, and the result keeps first-seen order.
     */
    fun collectNames(s: String): Set<String> {
        val result = LinkedHashSet<String>()
        val seen = LinkedHashSet<String>()
        for (obj in itemProvider.getHiddenInstances()) {
            if (obj.productCode() != s) continue
            if (!seen.add(obj.installationId())) continue
            val artifact = artifactStore.load(obj)

            if (artifact != null) {
                val property = pathUtils.readString(artifact)
                if (property != null) result.add(property)
            }
        }
        return result
    }

    fun uniqueName(s: String): String {
        val existing = collectNames(s)

        if (!existing.contains("")) return ""

        var index = 0
        // With the strings[17] prefix written P, existing names {"", P0, P1} make the loop return
        // P2; if 100000 candidates are all taken, it throws and lists every existing name.
        while (index < 100000) {
            val candidate = strings[17] + index
            if (!existing.contains(candidate)) return candidate
            index++
        }

        throw IllegalStateException(strings[26] + existing.joinToString())
    }

    /**
     * Returns the object under key strings[4], creating and attaching an empty one when that key
     * is absent or holds a value of another type.
     */
    private fun getOrCreateNode(r: fR): fR {
        val existing = r.a(strings[4]) as? fR
        if (existing != null) return existing

        val created = JsonHelper.newObject()
        r.a(strings[4], created)
        return created
    }

    fun getOrCreateName(o: ProductDescriptor): String {
        val identifier = o.channelLocation()
        val artifact = artifactStore.load(o)
        val property = if (artifact != null) pathUtils.readString(artifact) else null

        // A stored name wins, so only the first call for a channel location picks a name and
        // persists it.
        if (property != null) return property

        val name = uniqueName(o.productCode())
        W7.b(strings[19] + name + '\'')

        artifactStore.withArtifact(identifier, SettingWriter(this, name))

        return name
    }

    fun getProperty(o: ChannelLocation): String? {
        val root = artifactStore.load(o)
        val store = JsonHelper.getPath(root, strings[16], strings[34])

        // A missing path and an empty string both come back as null, so callers treat absent and
        // blank values alike.
        return JsonHelper.getStringOr(store).ifEmpty { null }
    }


    fun setProperty(o: ChannelLocation, s: String) {
        artifactStore.withArtifact(o, OptionWriter(this, s))
    }

    private fun doExport(o: ProductDescriptor, z: Boolean) {
        // Callers check hasPendingJob first; this throw covers a job that is gone by the time the
        // export runs.
        val p = o.metadata().pendingJob() ?: throw IllegalStateException(strings[35])
        val g = getOrCreateName(o)
        val file = pathUtils.findSingleFile(File(o.installPath()))

        val dateTimeFormatter = getProperty(o.channelLocation()) ?: ""
        val request: Pair<List<String>, String>

        if (z) {
            if (dateTimeFormatter.isNotEmpty()) {
                W7.b("${strings[6]}$dateTimeFormatter")
                W7.b("${strings[28]}${o.metadata().registrationValue()}")

                // When the stored value already equals the current value, nothing runs and nothing
                // is written.
                if (dateTimeFormatter == o.metadata().registrationValue()) {
                    W7.b(strings[32])
                    return
                }
                request = p.reregisterCommand() to o.metadata().registrationValue()
            } else {
                W7.b(strings[27])
                request = p.registerCommand() to o.metadata().registrationValue()
            }

        } else {
            if (dateTimeFormatter.isEmpty()) {
                W7.b(strings[3])
                return
            }

            W7.b("${strings[0]}$dateTimeFormatter")
            W7.b("${strings[29]}${o.metadata().registrationValue()}")

            // Unregistration runs only for the value recorded here; on a mismatch, both the stored
            // value and the process are left untouched.
            if (dateTimeFormatter != o.metadata().registrationValue()) {
                W7.b(strings[18])
                return
            }

            request = p.unregisterCommand() to ""
        }

        val (targetPaths, newDate) = request
        val newCount = newDate
        // The new value is stored before the process starts, so it stays recorded even if the
        // process later fails.
        setProperty(o.channelLocation(), newCount)
        val target = pathUtils.withInstallationName(targetPaths, g)
        val timestamp = DateTimeFormatter.ofPattern(strings[25]).format(LocalDateTime.now())
        // Adds one argument naming a log file under the log directory; the file name carries a
        // timestamp formatted with the strings[25] pattern, which keeps runs apart.
        val command = target + listOf(
            "${strings[33]}${PathResolver.resolve(DataDirectory.getLogFile(), "${strings[21]}$timestamp${strings[24]}")}"
        )

        // Any Throwable from the process is logged and swallowed, so the calling install, update
        // or pause step carries on.
        try {
            ProcessManager.waitProcessAndReadOutputToBuffer(file, command)
        } catch (e: Throwable) {
            W7.c(e, strings[14])
        }
    }

    private fun exportCopy(o: ProductDescriptor) {
        val suppressFlag = "${strings[1]}${o.metadata().displayName()}${strings[30]}"
        W7.b(suppressFlag)
        val handle = progressReporter.startTask(suppressFlag, FileVisibility.INDETERMINATE)
        try {
            doExport(o, false)
        } finally {
            // The finally block advances and finishes the task even when doExport throws, so no
            // task is left open.
            handle.addProgress(1L)
            handle.finish()
        }
    }

    private fun exportMove(o: ProductDescriptor) {
        val progressLabel = "${strings[8]}${o.metadata().displayName()}${strings[20]}"
        W7.b(progressLabel)
        val handle = progressReporter.startTask(progressLabel, FileVisibility.INDETERMINATE)
        try {
            doExport(o, true)
        } finally {
            handle.addProgress(1L)
            handle.finish()
        }
    }
}
