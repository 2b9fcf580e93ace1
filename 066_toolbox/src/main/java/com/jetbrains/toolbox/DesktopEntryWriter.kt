/*
 * Keeps a desktop entry file in line with a set of required key/value pairs, rewriting it only
 * when a required value differs or is missing, or when customizable keys are absent. After each
 * write, writeDesktopFile calls refreshDesktopEntry, which runs an external refresh command.
 * getDesktopFilePath gives the entry's path inside the app data directory. decodeIconIfChanged
 * separately compares feed icon data with a file on disk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import java.io.File
import java.util.Base64
import java.util.LinkedHashMap
import org.tinylog.kotlin.Logger

class DesktopEntryWriter internal constructor() {
    fun writeDesktopFile(
        desktopFilePath: String,
        updatedDotDesktop: Map<String, String>,
        customizableFields: Map<String, String> = emptyMap(),
    ) {
        val dotDesktopFile = File(desktopFilePath)
        // A missing file always forces a write; an existing file is compared entry by entry below.
        var needToModify = !dotDesktopFile.exists()

        val expectedKV = LinkedHashMap<String, String>()
        val expectedRequiredKV = LinkedHashMap(updatedDotDesktop)
        val expectedCustomizableKV = LinkedHashMap(customizableFields)

        if (dotDesktopFile.exists()) {
            val existingKV = dotDesktopFile.readDesktopEntry()
            // Unmanaged existing entries are carried over and win over customizable defaults for
            // the same key, so only absent customizable keys stay pending.
            for (key in existingKV.keys) {
                val value = existingKV[key]
                if (value != null) {
                    if (key in expectedRequiredKV) {
                        needToModify = needToModify || value != expectedRequiredKV[key]
                    } else {
                        // keep entries that are not managed here
                        expectedCustomizableKV -= key
                        expectedKV += key to value
                    }
                } else {
                    // A null value forces a rewrite.
                    needToModify = true
                }
            }

            // check if we contain everything
            if (!needToModify) {
                // Catches required keys that are absent from the file.
                needToModify = updatedDotDesktop.keys.any { it !in existingKV.keys }
            }
        }

        // Any customizable key left here is not in the file, so it forces a write on its own.
        if (!needToModify && expectedCustomizableKV.isEmpty()) {
            return
        }
        var newContent = FILE_HEADER
        // Output order is required keys, then preserved entries, then new customizable ones; e.g.
        // a file holding A=1 and X=5, with required A=2 and customizable X=9 and Y=0, becomes A=2,
        // X=5, Y=0.
        expectedRequiredKV.putAll(expectedKV)
        expectedRequiredKV.putAll(expectedCustomizableKV)

        for (key in expectedRequiredKV.keys) {
            newContent += ("\n" + key + "=" + expectedRequiredKV[key])
        }
        dotDesktopFile.writeText(newContent)
        // Readable by everyone, but writable and executable only by the owner.
        dotDesktopFile.setReadable(true, false)
        dotDesktopFile.setWritable(true, true)
        dotDesktopFile.setExecutable(true, true)
        refreshDesktopEntry()
    }

    fun refreshDesktopEntry() {
        // Runs the refresh command with its single argument when the executable is found;
        // otherwise it passes the message to Logger.a.
        val refreshExecutable = AppContext.instance.findExecutable(REFRESH_EXECUTABLE_NAME)
        if (refreshExecutable != null) {
            ProcessRunner.run(refreshExecutable, listOf(REFRESH_ARGUMENT))
            return
        }
        Logger.a(REFRESH_EXECUTABLE_MISSING_MESSAGE)
    }

    fun decodeIconIfChanged(feedItem: Defaults2, iconFile: File): ByteArray? {
        val base64EncodedIcon = feedItem.icon.drop(ICON_PREFIX.length)
        // Decoding happens first, so malformed icon data throws even when the icon is unchanged.
        val newIcon = Base64.getDecoder().decode(base64EncodedIcon.toByteArray())

        val iconChanged = if (!iconFile.exists()) {
            true
        } else {
            val bytes = iconFile.readBytes()
            // Compares in encoded form: the file bytes are re-encoded and matched against the
            // feed's encoded text, so null means the file exists with identical content.
            val currentIconEncoded = Base64.getEncoder().encode(bytes)
            !currentIconEncoded.contentEquals(base64EncodedIcon.toByteArray())
        }

        if (!iconChanged) {
            return null
        }
        return newIcon
    }

    fun getDesktopFilePath(): String {
        val dataDir = File(AppContext.instance.dataDirPath)
        val desktopFile = dataDir.resolveFile(ENTRY_FILE_NAME)
        return desktopFile.absolutePath
    }

    companion object {
        private const val ICON_PREFIX = ""
        private const val REFRESH_ARGUMENT = ""
        private const val REFRESH_EXECUTABLE_NAME = "´Ýôé×Ø»ásïÙÿ×Ô¦ÐÔ"
        private const val REFRESH_EXECUTABLE_MISSING_MESSAGE = "(<ëÁëÚä³úÑ¯êãàé¨æð " +
            "5äëüʃÑÞñÜ" +
            "ÈÂÝ¯Úýãñóɧàý áÛêß(íÇüý" +
            "§».}äÀÿö" +
            "ïÞ ëûßé" +
            ".ú½ÆÙɦ9" +
            "¹¶ì õâ- ÙâÞÁßâ±Õ½É²ð êóêÖÂÚú½âûçîÌȦ¼ô²" +
            " ÏÛÂÊ;åéÙéÇòå¨»å ÇçÆÊî§´¾ó" +
            "ðÀ§ëüá ·ØÅÉß÷ïåáÏÙÛü ÚÏü¿ÉÜ¸òàÖÜ¿¸íæ½æ²" +
            "ðÑØ̨øÝ²ç éÁØÐÌ ÊÈ×£ÙŦĦ«Ã§àêãßÑÇßÎÔטÑĩǫ ÙÌêè: ÏúæÙ´ï×ÅÀ¯þÃÚ¸úÑðÍÌà® » åÔÓ£Ðæªäôꭴêü" +
            "»¹Ä²úÆ6äÇåÚüÍ¯ê»ðÍ¨ðêÚé÷÷ÈÐĨå õîûÓÖÂÌÒǬñ Ñýü êàðåÄ "
        private const val FILE_HEADER = "\n" +
            "ImVkfmQvagzqpmd3zsq9QPFmrF0VUfneH0zIDh0Ao01vCxYvaPCv7mIPIXZrVHJy%sZ"
        private const val ENTRY_FILE_NAME = "\u200B§ÉÚÍ ìøꧣÉç©ì§ÀÀ«â¦Ó£Ý"
    }

}
