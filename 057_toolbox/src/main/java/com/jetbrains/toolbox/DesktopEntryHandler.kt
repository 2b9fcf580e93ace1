/*
 * Keeps one Linux desktop launcher file per feed item in the folder given as `directory`. Adding,
 * updating or changing an item computes the file path and caches it through the base class. It
 * then refreshes the channel icon, hands a background task the path and WM class, and writes the
 * file's key/value properties. Deleting an item reads the cached path, which also removes the
 * cache, then deletes that file. Items whose launcher executable is empty are skipped on both the
 * write and the delete side.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DesktopEntryHandler(private val directory: String, channelSettings: SettingsStorage) : CachedItemHandler(channelSettings) {

    override fun getChannelName(): String = strings15[10]

    /**
     * Added, updated and changed items are all written the same way; on update the previous item
     * is ignored, so the path comes only from the new item.
     */
    override suspend fun onItemAdded(item: FeedItem) {
        writeDesktopEntry(item)
    }

    override suspend fun onItemUpdated(item: FeedItem, previous: FeedItem) {
        writeDesktopEntry(item)
    }

    /**
     * Removal leaves the desktop file in place; only onItemDeleted removes it.
     */
    override suspend fun onItemRemoved(item: FeedItem) {
    }

    override suspend fun onItemDeleted(item: FeedItem) {
        // The same empty-executable check stops writeDesktopEntry, so such items never got a file
        // and their cache is left untouched.
        item.getBaseItem().getLauncher().getExecutable().takeIf { it.isNotEmpty() } ?: return
        // readItemCache deletes the cache file, so a second delete call falls back to rebuilding
        // the path with buildEntryPath.
        val desktopFilePath = readItemCache(item)
        File(desktopFilePath).apply {
            if(!exists()) return@apply
            // A failed delete is reported with the full path.
            if(!delete())  {
                ErrorLogger.fail(strings15[25] + desktopFilePath + '.')
            }
            DesktopEntryFiles.deleteDesktopEntry()
        }

    }


    override suspend fun onItemChanged(item: FeedItem) {
        writeDesktopEntry(item)
    }

    override fun buildEntryPath(item: FeedItem, baseName: String):String {
        // One channel id gets no suffix. An id starting with the strings15[22] prefix loses
        // exactly two leading characters whatever that prefix's length, so a 10-character id
        // becomes 8 characters. Any other id is used whole.
        val xdgVendor = when{
            item.getChannelId() == strings15[11] -> ""
            item.getChannelId().startsWith(strings15[22]) -> item.getChannelId().drop(2)
            else -> item.getChannelId()
        }
        // The WM class wins over baseName. With prefix "foo" and vendor "bar", the name is
        // "foobar" plus the fixed suffix, returned as an absolute path inside `directory`.
        val filePrefix = item.getBaseItem().getLinuxInfo()?.getWmClass() ?: baseName

        val fileName = "${filePrefix}${xdgVendor}${strings15[26]}"
        return File(directory, fileName).absolutePath
    }

    private fun installDesktopEntry(desktopFilePath: String, startUpWMClass: String) {
        AppScopes.background.launchTask(task = DesktopEntryTask(desktopFilePath, startUpWMClass))
    }


    private fun writeDesktopEntry(item: FeedItem) {
        val channelItem = item.getBaseItem()
        val executablePath = channelItem.getLauncher().getExecutable().takeIf { it.isNotEmpty() } ?: return
        // writeItemCache both builds and stores the path, so the cache names exactly the file
        // written at the end.
        val desktopFilePath = writeItemCache(item)
        val iconFile = File(item.getInstallPath(), strings15[5])
        if(iconFile.exists()) {
            iconFile.delete()
        }

        val xdgIconPath = File(item.getChannel().getDirectory(), strings15[7])
        // The icon is rewritten only when decodeIconIfChanged returns bytes; null keeps the
        // existing file.
        DesktopEntryFiles.decodeIconIfChanged(channelItem, xdgIconPath)?.let {
            xdgIconPath.writeBytes(it)
        }

        val binPath = FileUtils.resolveChild(File(item.getInstallPath()), executablePath)
        // A non-empty settings display name is used as is. Otherwise the item name is used, and
        // except on the strings15[21] channel the version is appended after a space: "App" with
        // version "1.2" gives "App 1.2".
        val title = getItemSubtitle(item).takeIf { it.isNotEmpty() } ?: item.getBaseItem().getName().run {
            if(item.getChannelId() != strings15[21])
                this + " " + channelItem.getBuild().getVersion()
            else this
        }

        // The same WM class value goes to the background task and into the file properties.
        val startUpWMClass = channelItem.getLinuxInfo()?.getWmClass() ?: strings15[13]
        installDesktopEntry(desktopFilePath, startUpWMClass)

        val desktopFileProperties = mutableMapOf(
            strings15[6] to title,
            strings15[23] to xdgIconPath.absolutePath,
            strings15[19] to startUpWMClass,
            strings15[16] to channelItem.getDescription(),
            strings15[27] to "\"${binPath.absolutePath}${strings15[14]}",
            strings15[17] to strings15[20],
            strings15[2] to strings15[9],
            strings15[24] to strings15[8],
            strings15[4] to strings15[15])

        // Extras are added after the defaults, so an extra with an existing key replaces the
        // default value.
        channelItem.getLauncher().getExtras()?.let {
            desktopFileProperties.putAll(it.asSequence().map(ExtraValueMapper))
        }

        DesktopEntryFiles.writeDesktopFile(desktopFilePath, desktopFileProperties)
    }

    companion object {
        private val strings15 = decodeStrings15()

        // decodes the encoded string table of this class
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings15(): Array<String> {
            // Each pass stores its decoded part in the next of the 28 slots; later part lengths
            // are read from character codes in message.
            val strings = arrayOfNulls<String>(28)
            var limitPosition = 0
            var message: String = ""
            var dummy: Int = "".length
            var itemPosition = 16
            var stringCount = -1

            outer@ while (true) {
                var uniqueKey = 90
                stringCount++
                var part = message.substring(stringCount, stringCount + itemPosition)
                var secondPass = false
                while (true) {
                    val pass = decode3(uniqueKey, toCharKey3(part))

                    strings[limitPosition++] = pass
                    stringCount += itemPosition
                    if (stringCount < dummy) {
                        itemPosition = message[stringCount].code
                        if (!secondPass) continue@outer
                    } else if (secondPass) {
                        break@outer
                    } else {
                        message = ""
                        dummy = "".length
                        itemPosition = 8
                        stringCount = -1
                    }
                    // The second phase resets message and decodes its parts with key 29 instead of
                    // 90, stopping when its end is reached.
                    uniqueKey = 29
                    stringCount++
                    part = message.substring(stringCount, stringCount + itemPosition)
                    secondPass = true
                }
            }


            return strings as Array<String>
        }

        private fun toCharKey3(message: String): CharArray {
            val toCharArray = message.toCharArray()
            // A single-character part gets an extra xor with 109 before decoding.
            if (toCharArray.size < 2) {
                toCharArray[0] = (toCharArray[0].code xor 109).toChar()
            }

            return toCharArray
        }

        private fun decode3(uniqueKey: Int, message: CharArray): String {
            val messageLen = message.size
            var strUniqueKey = uniqueKey
            // Each character is xored with the pass key combined with a constant that repeats
            // every seven positions; the result is interned.
            for (i in 0 until messageLen) {
                val intermediate = message[i].code
                val ctrKey = i % 7

                val charKey = when (ctrKey) {
                    0 -> 15
                    1 -> 51
                    2 -> 67
                    3 -> 31
                    4 -> 95
                    5 -> 47
                    else -> 109
                }

                val key = strUniqueKey xor charKey
                message[i] = (intermediate xor key).toChar()
            }

            return java.lang.String(message).intern()
        }
    }

    // creates the folder for the desktop entries if it does not exist yet
    init {
        File(directory).let {
            // mkdir creates only the final folder and signals failure by returning false; a thrown
            // error is logged at debug level and construction goes on.
            if(!it.exists()) try {
               it.mkdir()
            } catch (t: Throwable) {
                Logger.d(t)
            }
        }
    }
}
