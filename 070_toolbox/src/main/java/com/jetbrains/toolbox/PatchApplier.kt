package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PatchInfo
import java.io.File

class PatchApplier private constructor() {


    /**
     * Checks that the java executable of a base image can be resolved inside its directory.
     * Returns true on success and false if the check fails.
     */
    fun tryApply(item: InstalledItem): Boolean {
        try {
            resolveAppFile(item, item.file)
            return true
        } catch (e : Throwable ) {
            return false
        }
    }

    /**
     * Checks whether a patch carries the expected channel. Returns true on success and
     * false if the check fails.
     */
    fun isValidPatch(item : PatchInfo) : Boolean {
        try {
            verifyPatch(item)
            return true
        } catch (e : Throwable) {
            return  false
        }
    }

    /**
     * Resolves the java executable within a base image directory and verifies
     * its structural layout: the java executable path must exist and must be within the app
     *
     * @param myBaseImage the base image item whose javaExecutablePath is queried
     * @param appPath the app directory root used as the base for resolving the java executable
     * @return the resolved java executable file
     * Fails via [Failures.failWithAll] if the java executable path is missing or empty,
     * resolves outside the app directory, or is not a regular file.
     */
    private fun resolveAppFile (myBaseImage : InstalledItem,  appPath : File) : File {
        val javaPath : String? = myBaseImage.item.intellijPlatform?.javaPath
        if (javaPath == null || javaPath.isEmpty()) {
            Failures.failWithAll(messages[6])
        }
        val javaFile : File  = File(appPath, javaPath)
        val resolvedPath : String = javaFile.canonicalPath
        if (!resolvedPath.startsWith(appPath.canonicalPath + File.separator))
            Failures.failWithAll(messages[5])
        if (!javaFile.isFile())
            Failures.failWithAll(messages[1])
        return javaFile
    }

    /**
     * Verifies that a patch carries the channel this build expects.
     *
     * @param patch the patch descriptor whose channel field is checked
     * Fails via [Failures.failWithAll] if the patch channel does not match the expected one.
     */
    private fun verifyPatch(patch : PatchInfo) {
        val patchChannel : String? = patch.channel
        val expectedChannel : String = messages[7]
        if (patchChannel != expectedChannel)
            Failures.failWithAll(messages[4] + patchChannel)
    }

    companion object {
        private val messages : Array<String> = unpack()

        // Splits two packed literals into length-prefixed chunks and decodes each of them.
        @Suppress("UNCHECKED_CAST")
        private fun unpack() : Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var packed = ""
            var chunkLength = 4
            var key = 123
            var secondPart = false
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(key, prepareChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < packed.length) {
                    chunkLength = packed[pos].code
                } else if (!secondPart) {
                    // the rest of the table comes from a second literal with its own key
                    packed = ""
                    chunkLength = 36
                    key = 23
                    secondPart = true
                    pos = -1
                } else {
                    break
                }
            }
            return result as Array<String>
        }

        private fun prepareChars(s : String) : CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2)
                cs[0] = (cs[0].code xor 0x10).toChar()
            return cs
        }

        private fun decode(key : Int, cs : CharArray) : String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 98
                    1 -> 24
                    2 -> 60
                    3 -> 39
                    4 -> 120
                    5 -> 66
                    else -> 16
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
