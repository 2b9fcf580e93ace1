/*
 * Writes and reads ProxySettings through the HL interface it implements, using one descriptor
 * built at init from strings[1] and strings[2]. serialize first takes an output from the encoder,
 * then hands the value to ProxySettings.write, then makes a final call on that output. deserialize
 * takes an input from the decoder, reads element 0 with ConfigSerializer and rebuilds
 * ProxySettings from a bit mask and that element. strings must be filled before descriptor, since
 * object properties initialise top to bottom.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import com.jetbrains.toolbox.model.ConfigSerializer
import com.jetbrains.toolbox.model.PluginDescriptor

/**
 * Level HIDDEN makes the object unreachable by name from Kotlin source.
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object PayloadSerializer2 : HL<ProxySettings> {
    // Strings are kept encoded and decoded once when the object is initialised.
    private val strings: Array<String> = run {
        // Five slots, filled by two loops with keys 113 and 32; with key 113 and idx 0 the mask is
        // 113 xor 35 = 82.
        val arr = Array<String>(5) { "" }
        var i = 0
        var length = "".length
        var str: String
        var k = -1
        var n = 7
        while (true) {
            str = ""
            ++k
            val key = 113
            arr[i++] = run {
                val sub = str.substring(k, k + n)
                val chars = run {
                    val chars = sub.toCharArray()
                    if (chars.size < 2) {
                        // One-char segments get an extra XOR with 0x3C before the table mask.
                        chars[0] = (chars[0].toInt() xor 0x3C).toChar()
                    }
                    chars
                }
                for (idx in 0 until chars.size) {
                    chars[idx] =
                        (chars[idx].toInt() xor (key xor when (idx % 7) {
                            0 -> 35
                            1 -> 25
                            2 -> 113
                            3 -> 40
                            4 -> 67
                            5 -> 109
                            else -> 60
                        })).toChar()
                }
                String(chars).intern()
            }
            k += n
            if (k >= length) {
                break
            }
            n = str[k].toInt()
        }
        str = ""
        length = "".length
        k = -1
        n = 5
        while (true) {
            val key = 32
            arr[i++] = run {
                val sub = str.substring(k + 1, k + 1 + n)
                val chars = run {
                    val chars = sub.toCharArray()
                    if (chars.size < 2) {
                        chars[0] = (chars[0].toInt() xor 0x3C).toChar()
                    }
                    chars
                }
                for (idx in 0 until chars.size) {
                    chars[idx] =
                        (chars[idx].toInt() xor (key xor when (idx % 7) {
                            0 -> 35
                            1 -> 25
                            2 -> 113
                            3 -> 40
                            4 -> 67
                            5 -> 109
                            else -> 60
                        })).toChar()
                }
                String(chars).intern()
            }
            k += 1 + n
            if (k >= length) {
                break
            }
            n = str[k].toInt()
        }
        arr
    }

    /**
     * Relies on strings being declared above it; moving this property earlier would read the array
     * before it is filled.
     */
    override val descriptor: GD = H7(strings[1], this, 1).apply {
        this.a(strings[2], false)
    }

    override fun a(): Array<Gl<*>> = arrayOf<Gl<*>>(ConfigSerializer)

    /**
     * The same descriptor goes to all three calls, and ProxySettings.write fills the output
     * between obtaining it and the closing output.a call, so that call must stay last.
     */
    override fun serialize(encoder: Hh, value: ProxySettings) {
        val pluginDescriptor = this.descriptor
        val output: Hd = encoder.b(pluginDescriptor)
        ProxySettings.write(value, output, pluginDescriptor)
        output.a(pluginDescriptor)
    }

    /**
     * seen records how element 0 was read: bit 1 from the loop, or Int.MAX_VALUE after the direct
     * read. If nothing is read, seen stays 0 and local stays null, and ProxySettings is built from
     * those with a null third argument.
     */
    override fun deserialize(decoder: Hf): ProxySettings {
        val messageDescriptors = ProtocolMessage.descriptors
        var seen = 0
        var local: PluginDescriptor? = null
        val input: Ha = decoder.e(this.descriptor)
        var readElements = true
        // Sequential decoding reads the single element directly.
        if (input.b()) {
            local = input.a(this.descriptor, 0, ConfigSerializer)
            seen = Int.MAX_VALUE
            // After the direct read, the loop still runs only when ProtocolMessage.descriptors is
            // non-null.
            if (messageDescriptors == null) {
                readElements = false
            }
        }
        if (readElements) {
            while (true) {
                // Index -1 ends the loop; any index other than 0 throws bo carrying that index.
                val index = input.b(this.descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        // The earlier local is passed along, so a repeated index 0 receives the
                        // value from the previous read.
                        local = input.a(
                            this.descriptor,
                            0,
                            ConfigSerializer,
                            local
                        )
                        seen = seen or 1
                        // With descriptors non-null the loop stops after the first element 0
                        // instead of waiting for -1.
                        if (messageDescriptors != null) {
                            break
                        }
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Reached on every path that does not throw, before the result is built.
        input.a(this.descriptor)
        return ProxySettings(seen, local, null)
    }
}
