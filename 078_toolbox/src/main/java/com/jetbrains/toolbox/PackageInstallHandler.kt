/*
 * Installs a product by writing a property file under installDir at the path buildPath gives,
 * recording that path in the product's state file so onUninstall can delete it later. Install,
 * upgrade and update all run installPackage on the current product, and repair does nothing.
 * Products whose policy has an empty relativePath are skipped by both installPackage and
 * onUninstall. The constructor tries to create installDir before any path is built.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

class PackageInstallHandler(
    private val installDir: String,
    settings: DataStore
) : AbstractFileHandler(settings) {
    override fun getName(): String {
        return strings5[14]
    }

    override fun onInstall(product: ProductDescriptor) {
        installPackage(product)
    }

    override fun onUpgrade(product: ProductDescriptor, newProduct: ProductDescriptor) {
        installPackage(product)
    }

    override fun onRepair(product: ProductDescriptor) {
    }

    /**
     * readState consumes the state file here, so a second uninstall recomputes the path instead.
     * If deletion fails, the call throws with the path in the message. applyFileSettings runs only
     * after a successful delete, and a missing file does nothing.
     */
    override fun onUninstall(product: ProductDescriptor) {
        if (product.handle.policy.relativePath.isEmpty()) {
            return
        }
        val representation = readState(product)
        val file = File(representation)
        if (file.exists()) {
            if (!file.delete()) {
                ExceptionThrower.throwWrapped(StringBuilder().append(strings5[2]).append(representation).append('.').toString())
            }
            PropertyFileWriter.applyFileSettings()
        }
    }

    override fun onUpdate(product: ProductDescriptor) {
        installPackage(product)
    }

    init {
        // mkdir creates only the last directory level. A thrown error is logged, not rethrown.
        val file = File(installDir)
        if (!file.exists()) {
            try {
                file.mkdir()
            } catch (th: Throwable) {
                Logger.error(th)
            }
        }
    }

    /**
     * Runs a LaunchNotifier built from the property-file path and the package name over each
     * file's properties from the collector.
     */
    private fun showNotification(property: String, packageName: String) {
        FileListProcessor.collector.forEachFileProperties(block = LaunchNotifier(property, packageName))
    }

    private fun installPackage(product: ProductDescriptor) {
        val handle = product.handle
        val relativePath = handle.policy.relativePath
        if ((relativePath as CharSequence).isEmpty()) {
            return
        }
        // The path is recorded in the state file before anything else is written, so onUninstall
        // can locate it.
        val property = writeState(product)
        val remove = File(product.path, strings5[4])
        if (remove.exists()) {
            remove.delete()
        }
        val file = File(product.location.directory, strings5[28])
        // The file in the location directory is rewritten only when decodeIfChanged returns bytes.
        // A null result leaves it as it is.
        val bytes = PropertyFileWriter.decodeIfChanged(handle, file)
        if (bytes != null) {
            file.writeBytes(bytes)
        }
        // Resolves relativePath inside the product directory. Its absolute path goes, quoted, into
        // the launch entry below.
        val local = FileUtils.resolveInside(File(product.path), relativePath)
        var installed_version = findInstalledVersion(product)
        // With no stored version, the value is built from fullName, and stats.version is appended
        // unless the channel equals the fixed id. For example, "Tool" with version "2.1" gives
        // "Tool 2.1".
        if ((installed_version as CharSequence).isEmpty()) {
            installed_version = product.handle.fullName
            if (!(product.getChannelId() == strings5[11])) {
                installed_version = installed_version + " " + handle.stats.version
            }
        }
        // Falls back to a fixed table name when there is no icon or its author is null.
        val author = handle.getIcon()?.author ?: strings5[21]
        // The notification runs before the properties are written.
        showNotification(property, author)
        PropertyFileWriter.writeProperties(
            property, mapOf(
                strings5[1] to installed_version,
                strings5[16] to file.absolutePath,
                strings5[20] to author,
                strings5[9] to handle.buildName,
                strings5[7] to ("\"" + local.absolutePath + strings5[17]),
                strings5[22] to strings5[23],
                strings5[3] to strings5[19],
                strings5[26] to strings5[18],
                strings5[27] to strings5[0]
            )
        )
    }

    /**
     * The channel part is empty for one fixed id, loses its first two characters when it starts
     * with the table prefix (so "q1beta" becomes "beta"), and is otherwise kept whole. It is
     * appended to the icon author, or to the version when there is no author, then given a fixed
     * suffix under installDir.
     */
    override fun buildPath(product: ProductDescriptor, version: String): String {
        val channel = if (product.getChannelId() == strings5[15])
            ""
        else if (product.getChannelId().startsWith(strings5[10]))
            product.getChannelId().drop(2)
        else
            product.getChannelId()
        val prefix = product.handle.getIcon()?.author ?: version
        return File(installDir, prefix + channel + strings5[6]).absolutePath
    }

    companion object {
        /**
         * Built the same way as the table in AbstractFileHandler, but with 30 slots and its own
         * keys.
         */
        private val strings5: Array<String> = run {
            val ss = Array(30) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c = '\u0005'
            var i1 = -1
            l1@ while (true) {
                var i2 = 93
                i1++
                var s1 = s.substring(i1, i1 + c.code)
                var i3 = -1
                while (true) {
                    val i4 = i3
                    val s2 = decodeString6(i2, toXorChars6(s1))
                    if (i3 == 0) {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                        } else {
                            break@l1
                        }
                    } else {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                            continue@l1
                        }
                        s = ""
                        length = "".length
                        c = '\t'
                        i1 = -1
                    }
                    i2 = 77
                    i1++
                    s1 = s.substring(i1, i1 + c.code)
                    i3 = 0
                }
            }
            ss
        }

        /**
         * Only one-character input gets an extra XOR. Longer arrays pass through unchanged.
         */
        private fun toXorChars6(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x5d).toChar()
            }
            return cs
        }

        /**
         * XORs each character in place with the key combined with a seven-step cycling value, then
         * interns the string.
         */
        private fun decodeString6(i: Int, cs: CharArray): String {
            var length = cs.size
            val cs1 = cs
            val i1 = i
            var i2 = 0
            while (true) {
                val i3 = length
                val cs2 = cs1
                val i4 = i1
                length = i3
                if (i3 <= i2) {
                    return String(cs1).intern()
                }
                val cs3 = cs1
                val i5 = i1
                val i6 = i2
                val c = cs3[i6]
                val i7: Int = when (i2 % 7) {
                    0 -> 24
                    1 -> 1
                    2 -> 94
                    3 -> 117
                    4 -> 82
                    5 -> 28
                    else -> 93
                }
                cs3[i6] = (c.code xor (i5 xor i7)).toChar()
                i2++
            }
        }
    }
}
