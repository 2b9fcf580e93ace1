/*
 * Holds one project entry with its themed icons, mutable lists of open items and git remotes, a
 * channel state and a pinned flag. Inserts into both lists skip duplicates by element equality.
 * Equality and hashing cover all ten fields, including the mutable ones, so a Project's hash
 * changes whenever its lists, state or pinned flag change.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.GitRemote
import com.jetbrains.toolbox.model.ItemData
import com.jetbrains.toolbox.model.Theme
import java.time.Instant
import kotlin.b.pO

class Project(
    val name: String,
    val path: String,
    val id: String,
    val lastOpened: Instant,
    private val lightIcon: String = "",
    private val darkIcon: String = "",
    val openItems: MutableList<ItemData> = ArrayList(),
    val infos: MutableList<GitRemote> = ArrayList(),
    var state: ApplicationChannel = ApplicationChannel.EMPTY,
    var pinned: Boolean = false
) {

    /**
     * Prefers the icon for the given theme; if that is empty, falls back to the light icon, then
     * the dark one, then an empty string, and always passes the choice through DataUrlCache.cache.
     * For example, Theme.Dark with only a light icon returns the cached light icon.
     */
    fun getIcon(theme: Theme): String {
        if (theme === Theme.Light && lightIcon.length > 0) {
            return DataUrlCache.cache(lightIcon)
        }

        if (theme === Theme.Dark && darkIcon.length > 0) {
            return DataUrlCache.cache(darkIcon)
        }

        return DataUrlCache.cache(
            if (lightIcon.length > 0) lightIcon else if (darkIcon.length > 0) darkIcon else ""
        )
    }

    /**
     * Goes through addOpenItem, so items already present are skipped and first-seen order is kept.
     */
    fun addOpenItems(other: Project) {
        for (item in other.openItems) {
            addOpenItem(item)
        }
    }

    fun clearOpenItems() {
        pO.c(openItems)
    }

    fun addOpenItem(item: ItemData) {
        if (!openItems.contains(item)) {
            openItems.add(item)
        }
    }

    fun addInfo(info: GitRemote) {
        if (!infos.contains(info)) {
            infos.add(info)
        }
    }

    /**
     * Wraps both lists in new ArrayLists so later adds or clears on the duplicate don't reach this
     * project; the elements themselves are shared.
     */
    fun duplicate(): Project {
        return Project(
            name, path, id, lastOpened, lightIcon, darkIcon,
            ArrayList(openItems), ArrayList(infos), state, pinned
        )
    }

    /**
     * Unlike duplicate, the defaults hand over the same openItems and infos list objects, so copy
     * and source share those lists unless fresh ones are passed.
     */
    fun copy(
        name: String = this.name,
        path: String = this.path,
        id: String = this.id,
        lastOpened: Instant = this.lastOpened,
        lightIcon: String = this.lightIcon,
        darkIcon: String = this.darkIcon,
        openItems: MutableList<ItemData> = this.openItems,
        infos: MutableList<GitRemote> = this.infos,
        state: ApplicationChannel = this.state,
        pinned: Boolean = this.pinned
    ): Project {
        return Project(name, path, id, lastOpened, lightIcon, darkIcon, openItems, infos, state, pinned)
    }

    override fun toString(): String {
        // Interleaves field values with entries of the table m, which the companion init fills at
        // class load.
        return "${m[0]}${name}${m[13]}${path}${m[6]}${id}${m[1]}${lastOpened}" +
                "${m[16]}${lightIcon}${m[12]}${darkIcon}${m[20]}${openItems}" +
                "${m[23]}${infos}${m[18]}${state}${m[29]}${pinned}"
    }

    override fun hashCode(): Int {
        var i = name.hashCode()
        i = i * 31 + path.hashCode()
        i = i * 31 + id.hashCode()
        i = i * 31 + lastOpened.hashCode()
        i = i * 31 + lightIcon.hashCode()
        i = i * 31 + darkIcon.hashCode()
        i = i * 31 + openItems.hashCode()
        i = i * 31 + infos.hashCode()
        i = i * 31 + state.hashCode()
        // Uses the usual 31-multiplier chain; pinned adds 1 or 0 last, so projects differing only
        // in pinned have hashes one apart.
        val j = i * 31
        i = if (pinned) 1 else 0
        i = j + i
        return i
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Project) return false
        return (name == other.name
                && path == other.path
                && id == other.id
                && lastOpened == other.lastOpened
                && lightIcon == other.lightIcon
                && darkIcon == other.darkIcon
                && openItems == other.openItems
                && infos == other.infos
                && state == other.state
                && pinned == other.pinned)
    }

    companion object {
        private lateinit var m: Array<String>
        val PROJECT_COMPARATOR = ProjectComparator()
        private val sorter: Comparator<Project> = ProjectComparatorHolder

        // Builds the string table from two encoded segments, each with its own key.
        init {
            val strings = arrayOfNulls<String>(33)
            var i = 0
            var s = ""
            var length = "".length
            var c1 = 13
            var i1 = -1
            var key = 10
            var secondSegment = false
            while (true) {
                // Each pass steps past the current length character, decodes the next c1
                // characters into the next slot, then reads the following character's code as the
                // next chunk length; past the end it switches to the second segment once, then
                // stops.
                i1++
                strings[i++] = decode(key, toChars(s.substring(i1, i1 + c1)))
                i1 += c1
                if (i1 < length) {
                    c1 = s[i1].code
                    continue
                }
                if (secondSegment) {
                    break
                }
                s = ""
                length = "".length
                c1 = 4
                i1 = -1
                key = 88
                secondSegment = true
            }
            m = strings as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x2e before the keyed pass in decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with the key combined with one of seven masks picked by
            // index mod 7, so index 8 uses index 1's mask; the result is interned.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 80
                    1 -> 111
                    2 -> 52
                    3 -> 7
                    4 -> 127
                    5 -> 38
                    else -> 46
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
