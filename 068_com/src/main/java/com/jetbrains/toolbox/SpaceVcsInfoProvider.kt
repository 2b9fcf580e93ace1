/*
 * Maps project clone URLs to VcsInfo records. provideInfosIfExist first matches each URL against
 * the given projects' full paths. Only when none match does it fall back to getOrRetrieve, which
 * parses the URL and derives a Space domain through the URI.getDomain extension. getDomain depends
 * on the strings table that the companion decodes when the class loads, and on the current service
 * instances held by spaceService.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.net.URI
import org.tinylog.kotlin.Logger

class SpaceVcsInfoProvider(private val spaceService: SpaceService) {

    companion object {
        // String constants, stored encrypted and decoded when the class is loaded
        private val strings: Array<String> = decodeTable()

        /**
         * Fills the nine slots in order. Each chunk is preceded by one length character, which is
         * why offset starts at -1 and is stepped past before reading; the first chunk of each
         * packed string has a fixed length instead, 16 and then 12. When the first packed string
         * is used up, the loop restarts once on the second with key 122, then stops.
         */
        private fun decodeTable(): Array<String> {
            val table = Array(9) { "" }
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '\u0010'.code
            var offset = -1
            var key = 116
            var secondPart = false
            while (true) {
                offset++
                table[index++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    // the next chunk's length is stored in front of it
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondPart) break
                packed = ""
                length = packed.length
                chunkLength = 12
                offset = -1
                key = 122
                secondPart = true
            }
            return table
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A single-character chunk gets an extra XOR with 0x12 before the shared decode
                // step.
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period seven; for example at i = 8, i % 7 is 1, so with key
                // 116 that char is XORed with 116 xor 98 = 22.
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 98
                    2 -> 81
                    3 -> 52
                    4 -> 80
                    5 -> 53
                    else -> 18
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun provideInfosIfExist(spaceProjects: List<Project>, projectVcsUrls: List<String>): List<VcsInfo> {
        // associateBy keeps the last project when two share a fullPath.
        val map = spaceProjects
            .associateBy { it.fullPath }
        return projectVcsUrls.mapNotNull { projectUrl ->
            map[projectUrl]
                ?.let { project ->
                    VcsInfo(projectUrl, project.vcsInfo.firstOrNull()?.repoProvider)
                }
        }.takeUnless { it.isEmpty() }
            ?: projectVcsUrls.mapNotNull(this::getOrRetrieve)
    }

    private fun getOrRetrieve(cloneUrl: String): VcsInfo? =
        cloneUrl
            .toURI()
            ?.getDomain()
            ?.let { domain -> VcsInfo(cloneUrl, RepoProvider(RepoType.Space, domain)) }

    private fun URI.getDomain(): String? {
        val host = this.host ?: run {
            Logger.warn(strings[6] + this)
            return null
        }
        if (host == strings[1]) {
            // Throws NoSuchElementException if splitting the path yields no non-empty piece.
            return path.split("").first { it.isNotEmpty() } + strings[0]
        }
        // If strings[5] does not occur, the whole host is kept; the result is returned only if it
        // equals one of the current service instance domains, otherwise null.
        return host.substringAfter(strings[5])
            .takeIf(spaceService.serviceInstances.value.map { instance: SpaceServiceInstance -> instance.domain }::contains)
    }
}
