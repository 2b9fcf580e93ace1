/*
 * Builds product descriptors from a list of installed packages and from product folders on disk.
 * scan() first records one node per install name and collects lowercase keywords from package
 * labels and titles. It then calls onScanFinished(), where a subclass is expected to call
 * scanPath() or addResult() to fill the results list that scan() returns. scanPath() resolves a
 * platform-specific info file and hands it to loadDescriptor(), which joins the file's contents
 * with the recorded node. All text constants come from a table built once when the companion
 * object is initialized.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.io.IOException
import org.tinylog.a.W7

abstract class ArtifactScanner {
    /**
     * Unlike results, this map and the keyword list are not cleared at the start of scan(), so
     * their entries carry over between calls.
     */
    private val nodesByName = mutableMapOf<String, fR>()
    private val keywords = mutableListOf<String>()
    private val results = mutableListOf<ProductDescriptor>()

    fun scan(installations: List<PackageInfo>): List<ProductDescriptor> {
        results.clear()

        for (metaInfo in installations) {
            try {
                val node = metaInfo.getNode()

                // A package whose nested lookup yields null is skipped by continue; an empty name
                // skips recording but is not an error.
                val installName = node.a(strings[10])?.asObject()?.a(strings[6])?.c("") ?: continue
                if (!installName.isEmpty()) {
                    // Record the node under its install name.
                    val existingNode = nodesByName[installName]
                    if (existingNode != null) {
                        val lastVersion = existingNode.a(strings[24]).asObject().a(strings[19]).getIntOr(0)
                        // If a node is already stored under this name and the incoming major
                        // version is at least the stored value, the stored node is kept and this
                        // package adds no keywords.
                        if (metaInfo.getMajorVersion() >= lastVersion) {
                            continue
                        }
                    }

                    nodesByName[installName] = node

                    // Collect the keywords used by isExcluded().
                    val tokens = metaInfo.getNameLabel().split(" ").mapNotNull { it.takeIf { it.isNotBlank() } }
                    for (token in tokens) {
                        val key = token.trim().toLowerCase()
                        if (key.length > 3) keywords.add(key)
                    }

                    val title = metaInfo.getTitle().toLowerCase()
                    if (title.length > 3) keywords.add(title)
                }
            }
            catch (t: Throwable) {
                // Any failure for one package is logged and the loop moves on to the next package.
                W7.i.d(t, strings[0] + metaInfo.getName() + " " + metaInfo.getTitle() + strings[29] + t.message)
            }
        }

        W7.i.b(strings[39] + nodesByName.keys.joinToString(strings[13]))
        W7.i.b(strings[12] + keywords.joinToString(strings[44]))
        onScanFinished()
        return results
    }

    /**
     * Called once the package nodes and keywords are collected.
     */
    abstract fun onScanFinished()

    protected fun isExcluded(path: String): Boolean {
        if (path.contains(strings[22], ignoreCase = true)) {
            return true
        }

        if (path.contains(strings[30], ignoreCase = true)) {
            return true
        }

        if (path.contains(strings[5], ignoreCase = true)) {
            return true
        }

        val lower = path.toLowerCase()
        // Matching is case-insensitive because the keywords were lowercased when they were
        // collected.
        return keywords.any { it.length > 3 && lower.contains(it) }
    }

    protected fun scanPath(basePath: String, productNameHint: String? = null) {
        if (basePath.isEmpty()) {
            return
        }

        val baseDir = File(basePath)
        if (!baseDir.exists()) {
            return
        }

        // On macOS the base path must end with a fixed suffix, and productNameHint is not passed
        // on, so the default icon lookup applies.
        if (PlatformInfo.isMac) {
            if (!basePath.endsWith(strings[17])) {
                return
            }

            val canonicalPath = baseDir.canonicalPath
            val productInfoFile = File(baseDir, strings[41]).absolutePath
            loadDescriptor(canonicalPath, productInfoFile)

            return
        }
        
        val canonicalPath = baseDir.canonicalPath
        val productInfoFile = File(baseDir, strings[48]).absolutePath
        loadDescriptor(canonicalPath, productInfoFile, productNameHint)
    }

    private fun loadDescriptor(canonicalPath: String, productInfoFile: String, productNameHint: String? = null) {
        val installPath = File(productInfoFile)
        val hasInstalledPackage = installPath.exists()
        W7.i.b(strings[40] + productInfoFile + strings[25] + hasInstalledPackage)
        if (!hasInstalledPackage) {
            return
        }

        // Info files larger than 1024 bytes are rejected before they are read.
        if (installPath.length() > 1024) {
            W7.i.c(productInfoFile + strings[7])
            return
        }

        val jsonFileContent = try {
            installPath.readText()
        }
        catch (t: IOException) {
            W7.i.c(t)
            return
        }

        W7.i.b(strings[11] + canonicalPath + strings[16] + jsonFileContent)

        val librariesFolder = installPath.parentFile

        val productJson = librariesFolder.child(strings[47])

        val nameAndChannel = jsonFileContent.split("")
        // The content must split into exactly two parts; otherwise no descriptor is produced.
        if (nameAndChannel.size != 2) {
            return
        }

        val installation = if (productJson.exists()) {
            try {
                // If parsing fails, the error is logged and the record built from the two split
                // parts is used instead.
                getConfig().a<InstallationRecord>(InstallationRecord.serializer(), productJson.readText())
            } catch (t: Throwable) {
                W7.i.c(t, strings[50])
                null
            }
        } else null

        // The fallback record passes the second part as its first two arguments and the first part
        // as its third.
        val productInfo = installation ?: InstallationRecord(nameAndChannel[1], nameAndChannel[1], nameAndChannel[0])
        // The descriptor can only be built when scan() already recorded a node under this install
        // path.
        val productNode = nodesByName[productInfo.getInstallPath()]
        if (productNode == null) {
            W7.i.c(strings[54] + productInfo.getInstallPath())
            return
        }

        val copyNode = productNode.C()

        val linux = copyNode.a(strings[3]).asObject()
        if (PlatformInfo.isMac) {
            linux.a(strings[14], false)
        }

        copyNode.a(strings[21], productInfo.getChannelId())
        copyNode.a(strings[26], productInfo.getDisplayName())
        copyNode.c(strings[55], linux)

        val licenseUrl = copyNode.a(strings[55]).asObject().a(strings[8])
        val licenseUrlContent = licenseUrl.getStringOrDefault("")
        if (licenseUrlContent.isNotEmpty()) {
            val licenseUrlFile = File(canonicalPath, licenseUrlContent)
            // When the node names a relative file that is not present under the install folder,
            // the whole descriptor is dropped.
            if (!licenseUrlFile.isFile) {
                W7.i.b(strings[4] + jsonFileContent + strings[46] + licenseUrlContent)
                return
            }
        }

        val originalIcon = if (productNameHint != null) File(productNameHint) else null
        // The hinted icon is used only if that file exists; otherwise a fixed location under the
        // install folder is tried.
        val icon = if (originalIcon != null && originalIcon.exists()) {
            originalIcon
        } else {
            val icons = File(canonicalPath).child(strings[51])
            icons.child(strings[38])
        }

        if (PlatformInfo.isWindows) {
            if (!icon.exists()) {
                W7.i.c(strings[1] + canonicalPath)
            }
        }

        // The icon path is passed only when the chosen file exists, so a descriptor may carry a
        // null icon.
        val desc = ProductDescriptor.createInstance(copyNode, canonicalPath, strings[15] + productInfo.getDisplayName(),
                if (icon.exists()) icon.canonicalPath else null)

        W7.i.b(strings[45] + desc + strings[27] + canonicalPath)
        results.add(desc)
    }

    protected fun addResult(descriptor: ProductDescriptor) {
        // Incomplete descriptors are logged and left out of the results.
        if (!descriptor.isComplete()) {
            W7.i.d(strings[36] + descriptor.toDebugString())
        }
        else {
            results.add(descriptor)
        }
    }
    companion object {
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(56)
            // The first call returns the next free slot, so the second block fills the table right
            // after the first.
            val count = decodeBlock(table, 0, "", 0x13, 7)
            decodeBlock(table, count, "", 0x1f, 25)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        // Each chunk after the first is prefixed with a char holding its length.
        private fun decodeBlock(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            // Only the first chunk's length is given by the caller; each later length is read from
            // the character just before its chunk.
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                target[index++] = decode(key, toChars(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    return index
                }
                length = blob[offset].toInt()
                offset++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A chunk of fewer than two characters gets an extra XOR with 0x55 before the shared
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x55).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 characters, so characters 0 and 7 share the mask 40,
                // and each mask is also XORed with the block key.
                val mask = when (i % 7) {
                    0 -> 40
                    1 -> 50
                    2 -> 114
                    3 -> 41
                    4 -> 117
                    5 -> 81
                    else -> 85
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
