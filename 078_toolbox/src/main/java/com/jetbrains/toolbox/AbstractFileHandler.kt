/*
 * Gives package handlers file-based bookkeeping: a small state file inside each product's
 * directory records the path that the subclass's buildPath computed, so a later uninstall can find
 * what an install wrote. writeState computes that path and stores it. readState reads it back once
 * and deletes the file, recomputing the path when the file is missing or too large. The lifecycle
 * callbacks stay abstract, so each concrete handler must supply them along with buildPath. The
 * settings store is read only by findInstalledVersion.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class AbstractFileHandler(private val settings: DataStore) : AbstractPackageHandler() {

    abstract override fun onInstall(product: ProductDescriptor)

    abstract override fun onUpgrade(product: ProductDescriptor, newProduct: ProductDescriptor)

    abstract override fun onRepair(product: ProductDescriptor)

    abstract override fun onUninstall(product: ProductDescriptor)

    abstract override fun onUpdate(product: ProductDescriptor)

    /**
     * Treats product.path as a directory and overwrites the whole state file inside it with the
     * path from buildPath for the current version. It returns that same path so the caller does
     * not have to read the file back.
     */
    protected fun writeState(product: ProductDescriptor): String {
        val path = buildPath(product, getVersion(product))
        val file = File(product.path)
        val stateFile = getStateFile(file)
        stateFile.writeText(path)
        return path
    }

    /**
     * Single use: the state file is deleted after every call, so a second call falls back to
     * recomputing the path. A file of 1024 bytes or more is ignored, and the path is recomputed.
     * For example, a 40-byte file returns its text, while a missing file returns
     * buildPath(product, getVersion(product)).
     */
    protected fun readState(product: ProductDescriptor): String {
        val oldState = File(product.path)
        val stateFile = getStateFile(oldState)

        val contents = if (stateFile.exists() && stateFile.length() < 1024) {
            stateFile.readText()
        } else {
            buildPath(product, getVersion(product))
        }
        stateFile.delete()

        return contents
    }

    /**
     * Overriding this changes both the path that writeState stores and the fallback in readState.
     */
    protected open fun getVersion(product: ProductDescriptor): String {
        return product.handle.getFullName()
    }

    /**
     * Passes an empty key array to JsonDsl.getPath on the product's settings entry. An empty
     * string means that either the lookup or its text was null, and callers treat empty as "no
     * stored version".
     */
    protected fun findInstalledVersion(product: ProductDescriptor): String {
        val default = ""
        val configValue = JsonDsl.getPath(settings.resolve(product), *arrayOf<String>())
        if (configValue != null) {
            val text = configValue.text
            if (text != null) {
                return text
            }
        }

        return default
    }

    /**
     * Deletes the state file under the given directory first, then the file the parser resolves
     * from that directory, and the second only if it exists.
     */
    override fun onCleanup(file: File) {
        getStateFile(file).delete()
        val file1 = ProductDescriptor.parser.resolveFile(file)
        if (file1.exists()) {
            file1.delete()
        }
    }

    protected abstract fun buildPath(product: ProductDescriptor, version: String): String

    /**
     * The state file is a fixed-name child of the given directory, and the name comes from the
     * companion table.
     */
    private fun getStateFile(file: File): File {
        return File(file, strings4[1])
    }

    // Hook for subclasses; does nothing by default.
    open fun initialize() {}

    companion object {
        /**
         * Filled once when the companion is initialised, by slicing segments and passing each one
         * through toXorChars5 and decodeString5. The first pass uses one key, and later passes use
         * another.
         */
        private val strings4: Array<String> = run {
            val ss = Array(6) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c = '\t'
            var i1 = -1
            l1@ while (true) {
                var i2 = 33
                i1++
                var s1 = s.substring(i1, i1 + c.code)
                var i3 = -1
                while (true) {
                    val i4 = i3
                    val s2 = decodeString5(i2, toXorChars5(s1))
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
                        c = '\u000b'
                        i1 = -1
                    }
                    i2 = 112
                    i1++
                    s1 = s.substring(i1, i1 + c.code)
                    i3 = 0
                }
            }
            ss
        }

        /**
         * Only one-character input gets an extra XOR before decoding. The array is changed in
         * place and returned.
         */
        private fun toXorChars5(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x36).toChar()
            }
            return cs
        }

        /**
         * XORs each character in place with the key combined with a value that cycles every seven
         * positions, then interns the resulting string.
         */
        private fun decodeString5(i: Int, cs: CharArray): String {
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
                    0 -> 49
                    1 -> 123
                    2 -> 84
                    3 -> 25
                    4 -> 119
                    5 -> 55
                    else -> 54
                }
                cs3[i6] = (c.code xor (i5 xor i7)).toChar()
                i2++
            }
        }
    }
}
