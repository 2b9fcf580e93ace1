/*
 * A suspend no-argument function object that responds to the window being shown. It logs the
 * second decoded message, schedules an applications list refresh tagged WINDOW_SHOWN, and then
 * refreshes projectsManager and spaceProjectsManager in that order. The messages array is filled
 * once, when the companion object initialises, by splitting a packed literal into parts and
 * decrypting each part.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import com.jetbrains.toolbox.projects.manager.SpaceProjectsManagerImpl
import org.tinylog.kotlin.Logger

internal class WindowShownAction(
    private val applicationManager: ApplicationManagerImpl,
    private val projectsManager: LocalProjectsManagerImpl,
    private val spaceProjectsManager: SpaceProjectsManagerImpl
) : suspend () -> Unit {

    override suspend fun invoke() {
        Logger.info(messages[1])
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
        projectsManager.refresh()
        spaceProjectsManager.refresh()
    }

    companion object {
        // The packed literal holds length-prefixed parts, each decrypted separately
        private val messages: Array<String?> = run {
            // Has room for two parts; invoke reads the second one, messages[1].
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            // The first part's length is fixed at the code of '/', which is 47; each later length
            // comes from the character just before its part.
            var partLength = '/'.code
            var position = -1
            while (true) {
                // On the first pass this moves from -1 to 0; on later passes it steps over the
                // length character, so the substring starts at the part's first character.
                position++
                decoded[count++] = decrypt(56, unmask(packed.substring(position, position + partLength)))
                position += partLength
                // The loop ends once the position reaches the end, so the last part closes the
                // literal without a trailing length character.
                if (position >= length) {
                    break
                }
                partLength = packed[position].code
            }
            decoded
        }

        // Flips the single character of a one-character literal before decryption
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        // XORs every character with the seed and a key cycling over seven values
        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 37
                    2 -> 88
                    3 -> 56
                    4 -> 82
                    5 -> 98
                    else -> 113
                }
                // For seed 56 at index 0 the combined key is 56 xor 78 = 118.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
