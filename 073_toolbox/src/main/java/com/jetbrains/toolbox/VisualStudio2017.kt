/*
 * Collects the instances reported by NativeInteropWin32.enumerateVisualStudio2017PlusInstances
 * into VisualStudio2017Instance records. Any throwable from the native call is handed with a
 * decoded tag to VX.j.c and turns into an empty list, so enumerateInstances itself does not throw.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.WString
import org.tinylog.b.VX

object VisualStudio2017 {
    /**
     * Decoded once when the object is initialized and used only as the tag passed along with
     * caught throwables.
     */
    private val errorTag = decrypt(55, decodeChars(""))

    private fun decodeChars(str: String): CharArray {
        val chars = str.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0]).code.xor(73).toChar()
        }
        return chars
    }

    /**
     * XORs each character in place with the key and a constant chosen by index modulo 7, then
     * interns the result.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
        var length = chars.size
        var seed = key
        var buffer = chars
        var index = 0
        while (length > index) {
            val target = buffer
            val seedCopy = seed
            val position = index
            val curChar = target[position]
            val codeNum = seedCopy
            val slot = index % 7
            target[position] = (curChar.code.xor(when (slot) {
                0 -> 102
                1 -> 55
                2 -> 10
                3 -> 105
                4 -> 12
                5 -> 71
                else -> 73
            }.xor(codeNum)).toChar())
            index++
        }
        return String(buffer).intern()
    }

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        return try {
            val arrayList = ArrayList<VisualStudio2017Instance>()
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
                override fun invoke(instanceId: WString, displayName: WString, version: WString, installPath: WString) {
                    // Display names are trimmed; the other three native strings are copied as they
                    // are.
                    arrayList.add(VisualStudio2017Instance(instanceId.toString(), displayName.toString().trim(), version.toString(), installPath.toString()))
                }
            })
            arrayList
        } catch (throwable: Throwable) {
            VX.j.c(throwable, errorTag)
            emptyList()
        }
    }
}
