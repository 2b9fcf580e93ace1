/*
 * Goes over the given nodes, and for each element whose child under strings[0] is non-empty, adds
 * the value returned by objectNodeOf() to a list. It then stores that list's toJsonArray() result
 * on the target under strings[2]. Both field names come from one static table that the companion
 * initializer builds by XOR-ing chunks of packed strings, and all instances share that table.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR

import java.util.ArrayList

/**
 * 收集过滤后的项目
 */
internal class CollectFilteredItemsAction(
    private val module: ClientModule,
    private val item: ToolboxItemState,
    private val nodes: fQ
) : (fR) -> Unit {
    /**
     * 执行收集过滤项目的操作
     * @param target 要写入结果的节点
     */
    override fun invoke(target: fR) {
        collectItems(target)
    }

    /**
     * 收集过滤后的项目
     * @param target 要写入结果的节点
     */
    fun collectItems(target: fR) {
        val traceLine = EnvUtils.getStrings()
        val fieldName = strings[2]
        val collection = ArrayList<fR>()
        for (element in nodes) {
            // Each element must be an fN, or the cast throws ClassCastException.
            val entry = (element as fN).asObjectOrNew
            val child = entry.a(strings[0]).asObjectOrNew
            // The item added is the value objectNodeOf() returns, not the child itself, and an
            // empty child adds nothing.
            val result = if (!child.isEmptyNode()) objectNodeOf() else null
            if (result != null) {
                collection.add(result)
            }
            // A non-null EnvUtils.getStrings() result ends the loop after the first element, so at
            // most one item is then collected.
            if (traceLine != null) {
                break
            }
        }
        target.a(fieldName, collection.toJsonArray())
    }

    companion object {
        private val strings: Array<String>

        // 解码两段字符串表：每段之后的字符给出下一段的长度，第二段使用另一个密钥
        init {
            val result = Array(5) { "" }
            var count = 0
            var packed = ""
            var length = "".length
            var chunkLength = '\t'.code
            var offset = -1
            var key = 67
            var secondPart = false
            while (true) {
                // The offset starts at -1, so this increment lands on the first chunk at 0, and
                // later it steps past the length character read below.
                offset++
                result[count++] = decodeString(key, toXorChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // After the first table ends, the same loop runs again on a second packed string,
                // with a first chunk length of 15 and key 126, and stops when that one ends.
                packed = ""
                length = "".length
                chunkLength = '\u000f'.code
                offset = -1
                key = 126
                secondPart = true
            }
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            return chars
        }

        // 按位置循环使用掩码对每个字符异或
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 46
                    2 -> 113
                    3 -> 29
                    4 -> 3
                    5 -> 15
                    else -> 41
                }
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
