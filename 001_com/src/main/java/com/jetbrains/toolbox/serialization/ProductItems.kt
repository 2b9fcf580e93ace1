/*
 * Collects AppDescriptor entries that share one id, keeps one of them as selected, and turns the
 * group into an AppInfo. The constructor's item fixes the id and becomes the first member, so the
 * group starts non-empty, which the non-null assertions in selectLatest and buildInfo need.
 * selectLatest only considers entries added before it runs.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.Channel
import com.jetbrains.toolbox.PatchResult
import com.jetbrains.toolbox.PatchSet
import com.jetbrains.toolbox.TaskManager
import com.jetbrains.toolbox.toProgressInfo
import java.time.Instant

class ProductItems(item: AppDescriptor) {
    val code = item.id
    val items = mutableListOf<AppDescriptor>()
    var selected = item
        private set
    private var lastChecked = Instant.EPOCH
    private var updateState = ConnectionMode.UNKNOWN
    private val channelInfos = mutableMapOf<String, PatchSet>()
    private val builds = mutableSetOf<String>()

    companion object {
        private val STRINGS: Array<String> = decodeStrings(6, "", 4, 14, "", 5, 94)
        val VERSION_ORDER: Comparator<ProductItems> = ProductItemOrder

        // Decodes the xor-encoded string table; every chunk after the first one is preceded by its length.
        private fun decodeStrings(
            size: Int,
            first: String, firstLength: Int, firstKey: Int,
            second: String, secondLength: Int, secondKey: Int
        ): Array<String> {
            val table = arrayOfNulls<String>(size)
            var index = 0
            for ((data, initialLength, key) in listOf(
                Triple(first, firstLength, firstKey),
                Triple(second, secondLength, secondKey)
            )) {
                var position = -1
                var length = initialLength
                while (true) {
                    position++
                    table[index++] = decodeString(key, data.substring(position, position + length))
                    position += length
                    if (position >= data.length) {
                        break
                    }
                    length = data[position].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Uses the same chunk scheme as the serializer's decoder, with its own masks and
        // single-character constant.
        private fun decodeString(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 94
                    2 -> 29
                    3 -> 57
                    4 -> 64
                    5 -> 93
                    else -> 110
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    init {
        addItem(item)
    }

    /**
     * A mismatched id returns false and changes nothing; a matching entry that is already present
     * is appended again.
     */
    fun addItem(item: AppDescriptor): Boolean {
        if (this.code != item.id) {
            return false
        }
        items.add(item)
        return true
    }

    fun addBuild(build: String) {
        builds.add(build)
    }

    fun selectLatest() {
        // Throws if items is empty; the selection is made before the sort, so it does not depend
        // on list order.
        selected = items.maxWithOrNull(AppDescriptor.BUILD_ORDER)!!
        items.sortWith(AppDescriptor.VERSION_ORDER)
    }

    /**
     * Returns the first match in the current list order; because every member shares code, an
     * applicationType other than code finds nothing.
     */
    fun findBuildFor(targetChannel: Channel?, applicationType: String, build: String): PatchResult? {
        for (item: AppDescriptor in items) {
            if (item.id == applicationType && item.build == build) {
                return wrapItem(targetChannel, item)
            }
        }
        return null
    }

    fun wrapItem(targetChannel: Channel?, item: AppDescriptor): PatchResult {
        // The patch set is null when none is stored for this build.
        return PatchResult(targetChannel, item, channelInfos[item.build])
    }

    fun findPrevious(build: String): AppDescriptor? {
        // Only items at least as new as [build] qualify; the candidate is replaced while it is not valid
        // or has a higher platform build.
        var candidate: AppDescriptor? = null
        for (item in items) {
            if (
                candidate == null || !candidate.isValid
                || candidate.platformBuild > item.platformBuild
            ) {
                if ((Version(build) <= Version(item.build))) {
                    candidate = item
                }
            }
        }
        // A candidate equal to the requested build yields null; for example, builds 1 and 2 with a
        // request for 2 skip 1, pick 2 and return null.
        return if(candidate?.build == build) {
            null
        } else {
            candidate
        }
    }

    fun buildInfo(pending: TaskManager? = null): AppInfo {
        // Every member appears as a version, while the other fields describe only the selected
        // entry.
        val versions = items.map { ItemVersion(ItemVersionInfo(it.id, it.displayName, it.version, it.build)) }
        val item = selected
        // The feed item comes from the member with the earliest platform date, and the id field is
        // prefixed with table entry 5.
        return AppInfo(
            "${STRINGS[5]}${item.id}",
            ProductInfo2.EMPTY.pack(item),
            false,
            item.isZipOnly,
            item.displayName,
            pending?.findTask(item).toProgressInfo(),
            item.id,
            versions,
            builds.toList(),
            FeedItemConverters.DEFAULT.toFeedItem(items.minByOrNull { it.platformVersionInfo.date }!!),
            ModeOption()
        )
    }

    /**
     * Groups compare by the AppInfo each one builds with no task manager, so every call rebuilds
     * both.
     */
    override fun equals(other: Any?): Boolean {
        if(other !is ProductItems) {
            return false
        } else {
            return buildInfo() == other.buildInfo()
        }
    }

    /**
     * This stays consistent with equals, but any change to members or builds changes the hash, so
     * a group must not change while it is in a hashed collection.
     */
    override fun hashCode() : Int {
        return buildInfo().hashCode()
    }
}
