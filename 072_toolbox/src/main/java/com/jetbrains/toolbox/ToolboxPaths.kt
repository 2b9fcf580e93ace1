/*
 * Builds ChannelInfo2 wrappers around release artifacts and resolves fixed child files using a
 * decoded string table. Both open and openSimple route into createWithSettings, which checks the
 * artifact with JsonUtils.requireObject. It then passes directory values, the index flag and an
 * optional platform to its a method under keys from the table, and wraps the result in
 * ReleaseInfo2 and ChannelInfo2. The table is decoded once, at object initialization, from two
 * blobs with separate keys.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.File

object ToolboxPaths {
    fun getComparator(): java.util.Comparator<ChannelInfo2> {
        return ChannelInfo2.getComparator()
    }

    fun wrapIfValid(artifact: ReleaseInfo2): ChannelInfo2? {
        val wrapped = ChannelInfo2(artifact)
        // Callers get null rather than a wrapper whose isComplete is false.
        val complete = wrapped.isComplete
        return if (complete) wrapped else null
    }

    fun open(artifact: fR, destinationSettings: String, toolDir: String, platform: String?): ChannelInfo2 {
        // destinationSettings fills both the tool and settings directory slots, toolDir goes to
        // the artifact directory slot, and the simple-index flag is true.
        return createWithSettings(artifact, destinationSettings, destinationSettings, toolDir, platform, true)
    }

    fun openSimple(artifact: fR, settingsDir: String, destinationArtifactDir: String, platform: String): ChannelInfo2 {
        // The arguments shift by one slot: settingsDir becomes the tool directory,
        // destinationArtifactDir the settings directory and platform the artifact directory, and
        // no platform value is passed.
        return createWithSettings(artifact, settingsDir, destinationArtifactDir, platform, null, false)
    }

    fun resolveFile(dir1: String): File {
        return File(dir1, strings[1])
    }

    fun resolveChild(toolsRoot: File): File {
        return File(toolsRoot, strings[2])
    }

    private fun createWithSettings(artifact: fR, toolDir: String, settingsDir: String, destArtifactDir: String, platform: String?, simpleIndex: Boolean): ChannelInfo2 {
        var target = artifact
        // The cast throws ClassCastException when artifact is not an fN.
        target = JsonUtils.requireObject(target as fN)
        val toolDirFile = File(toolDir)
        // An existing path is stored as File.path, the form java.io.File normalizes the name to,
        // while a missing one keeps the raw string.
        target.a(strings[11], if (toolDirFile.exists()) toolDirFile.path else toolDir)
        val settingsDirFile = File(settingsDir)
        target.a(strings[15], if (settingsDirFile.exists()) settingsDirFile.path else settingsDir)
        target.a(strings[6], destArtifactDir)
        target.a(strings[3], simpleIndex)
        // The platform entry is passed only when it is non-null, and openSimple never supplies
        // one.
        if (platform != null) target.a(strings[16], platform)
        return ChannelInfo2(ReleaseInfo2(target))
    }

    // Decodes the string table: two encoded blobs, each a run of length-prefixed segments
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(17)
        var count = 0
        var blob = ""
        var length = blob.length
        var segmentLength = 8
        var offset = -1
        var key = 29
        var onSecondBlob = false
        while (true) {
            offset++
            decoded[count++] = decrypt(key, toXorChars(blob.substring(offset, offset + segmentLength)))
            offset += segmentLength
            if (offset < length) {
                segmentLength = blob[offset].code
                continue
            }
            if (onSecondBlob) {
                break
            }
            blob = ""
            length = blob.length
            segmentLength = 15
            offset = -1
            key = 69
            onSecondBlob = true
        }
        decoded as Array<String>
    }

    private fun toXorChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 102).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        var index = 0

        while (true) {
            if (chars.size <= index) {
                return String(chars).intern()
            }

            val mask = key xor (
                when (index % 7) {
                    0 -> 41
                    1 -> 29
                    2 -> 74
                    3 -> 15
                    4 -> 101
                    5 -> 15
                    else -> 102
                }
            )
            chars[index] = (chars[index].code xor mask).toChar()
            ++index
        }
    }
}
