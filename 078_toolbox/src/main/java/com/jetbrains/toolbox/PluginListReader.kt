/*
 * Reads three kinds of lists from a parsed fR tree: plain names, Item entries and AppInfoLite
 * rules. Each reader looks up one child node by a key from the strings table, requires it to be an
 * fQ whose elements are fR, and hands any other shape to ErrorReporter2.fail. The Item and
 * AppInfoLite readers keep only entries whose kind passes isSupported, which reads the active mode
 * from Charsets.instance, and report any entry that fails validation. The strings table is built
 * once, when the object is initialized, before any reader can run.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.jetbrains.toolbox.ErrorReporter2
import com.jetbrains.toolbox.Charsets
import com.jetbrains.toolbox.Item
import com.jetbrains.toolbox.AppInfoLite
import kotlin.collections.emptyList
import org.jetbrains.annotations.NotNull
import org.tinylog.a.W7

internal object PluginListReader {
    fun namesOf(root: fR): List<String> = readNames(root)

    fun entriesOf(root: fR): List<Item> = readEntries(root)

    @NotNull
    fun readRules(@NotNull root: fR): List<AppInfoLite> {
        val list = ArrayList<AppInfoLite>()

        // When root.d rejects strings[20], the result is empty and no node is read.
        if (!root.d(strings[20])) return emptyList();

        val node = root.a(strings[10]);
        val array = node as? fQ ?: ErrorReporter2.fail(strings[4])
        val iterator = array.iterator();

        while (iterator.hasNext()) {
            val element = iterator.next();
            val entry = element as? fR ?: ErrorReporter2.fail(strings[8])

            val kindNode = entry.a(strings[12]);

            // A missing kind node becomes the empty kind, which passes isSupported only when no
            // mode is active.
            val kind = (kindNode?.let { it.t() }) ?: "";

            if (PluginListReader.isSupported(kind)) {
                val rule = AppInfoLite(entry);
                // An invalid rule is logged with its own text, then reported through
                // ErrorReporter2.fail.
                if (!rule.isValid()) {
                    W7.i.d(strings[9] + rule);
                    ErrorReporter2.fail(strings[13])
                }
                list.add(rule);
            }
        }
        return list;

    }

    // An entry is kept only if its kind matches the mode that is currently active.
    private fun isSupported(s: String): Boolean {
        // With no mode active, every kind passes, including the empty default; if two modes were
        // active at once, a kind would have to equal both strings.
        if (Charsets.instance.isPrimary() && s != strings[18]) {
            return false;
        }
        return !(Charsets.instance.isSecondary() && s != strings[3])
                && !(Charsets.instance.isTertiary() && s != strings[2]);
    }

    private fun readEntries(root: fR): List<Item> {
        if (!root.d(strings[14])) return emptyList();

        val list = ArrayList<Item>();

        val node = root.a(strings[0]);
        val array = node as? fQ ?: ErrorReporter2.fail(strings[19])

        array.forEach {
            val entry = it as? fR ?: ErrorReporter2.fail(strings[11])
            // Here the kind sits two levels down in the entry, while in rules it is a direct
            // child.
            val selector = entry.a(strings[6]).a(strings[16])

            val kind = selector?.t() ?: ""

            if (PluginListReader.isSupported(kind)) {
                val possibleFlag = Item(entry);
                if (possibleFlag.isValid()) {
                    list.add(possibleFlag);
                    // return@forEach ends only this element's lambda, so the loop moves on to the
                    // next entry.
                    return@forEach;
                }
                W7.i.d(strings[15] + possibleFlag);
                ErrorReporter2.fail(strings[22])
            }
        };

        return list;
    }

    private fun readNames(root: fR): List<String> {
        val t = root.a(strings[1])

        // Unlike the other readers, a missing section is detected by a null node rather than by
        // root.d.
        if (t == null) return emptyList()

        val names = ArrayList<String>();

        val items = t as? fQ ?: ErrorReporter2.fail(strings[17])

        items.forEach {
            val store = it as? fR ?: ErrorReporter2.fail(strings[5])
            // Elements without a name are skipped silently instead of being reported.
            val name = store.a(strings[7])?.t();

            if (name != null) names.add(name);
        }

        return names
    }

    // Decodes the string table from two encoded blocks, the first with seed 5, the second with seed 12.
    private val strings: Array<String> = run {
        // There are 23 slots, one for each strings index used above, 0 through 22.
        val decoded = arrayOfNulls<String>(23)
        var index = 0
        var encoded = ""
        var length = "".length
        var step = '\u0007'
        var pos = -1
        var seed = 5

        // Each pass takes the chunk length from the character just before the chunk, decodes that
        // chunk and stores it at the next index; the index carries on across both blocks, so the
        // second block's strings follow the first's.
        while (true) {
            pos++
            decoded[index++] = decode(seed, unmask(encoded.substring(pos, pos + step.code)))
            pos += step.code
            if (pos < length) {
                step = encoded[pos]
                continue
            }
            // Once the seed-12 block ends, the loop stops; otherwise position, length and step are
            // reset for the second block.
            if (seed == 12) break
            encoded = ""
            length = "".length
            step = '\u0006'
            pos = -1
            seed = 12
        }

        // The cast relies on the loop having filled every slot.
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        // Only single-character chunks get the extra XOR with 8 before decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 8).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (pos in chars.indices) {
            // The mask repeats every seven characters; for example, with seed 5 at position 9, 9 %
            // 7 is 2, so the character is XORed with 5 xor 84 = 81.
            val mask = when (pos % 7) {
                0 -> 21
                1 -> 77
                2 -> 84
                3 -> 107
                4 -> 41
                5 -> 11
                else -> 8
            }
            chars[pos] = (chars[pos].code xor (seed xor mask)).toChar()
        }
        // Interning returns the JVM's canonical instance, so equal table entries share one object.
        return String(chars).intern()
    }
}
