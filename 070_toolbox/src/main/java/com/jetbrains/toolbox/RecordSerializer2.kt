/*
 * Converts AppSettings to and from a structured encoding with thirteen elements indexed 0 to 12. A
 * string table is built once when the object is initialized and supplies the descriptor's name and
 * element names. The descriptor, the serializer array returned by a(), and the index cases in
 * deserialize all follow the same 0–12 order, so changing one means changing the others.
 * Serialization hands all field writing to AppSettings.write, while deserialization reads elements
 * into locals, records each received index as a bit and passes that mask to the AppSettings
 * constructor.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.HN
import c.b.d.In

import com.jetbrains.toolbox.model.DownloadConfig
import com.jetbrains.toolbox.model.DownloadConfigSerializer
import com.jetbrains.toolbox.model.DownloadSettings
import com.jetbrains.toolbox.model.DownloadSettingsSerializer
import com.jetbrains.toolbox.model.FlagPairSerializer
import com.jetbrains.toolbox.model.FlagsSerializer
import com.jetbrains.toolbox.model.ItemGroup2
import com.jetbrains.toolbox.model.Notification
import com.jetbrains.toolbox.model.ProxyConfig
import com.jetbrains.toolbox.model.ProxyConfigSerializer
import com.jetbrains.toolbox.model.ResponseSerializer
import com.jetbrains.toolbox.model.ToggleState
import com.jetbrains.toolbox.model.UpdateConfig2
import com.jetbrains.toolbox.model.UpdateConfigSerializer2
import com.jetbrains.toolbox.model.UpdateOptions
import com.jetbrains.toolbox.model.UpdateSettings
import com.jetbrains.toolbox.model.UpdateSettingsSerializer
import com.jetbrains.toolbox.model.WindowSettingsSerializer

/**
 * The serializer for [AppSettings].
 */
object RecordSerializer2 : HL<AppSettings> {

    // Decoded from two segments of length-prefixed entries
    @Suppress("UNCHECKED_CAST")
    private val strings = arrayOfNulls<String>(17).also {
        var curr = 0
        var data = ""
        var length = 5
        // state is the per-segment key handed to decode; switching to the second segment changes
        // it from 106 to 69 and the first entry length from 5 to 7.
        var state = 106
        var second = false
        var pos = -1
        while (true) {
            // At a segment start this moves pos from -1 to 0; later it steps past the length
            // character, so the entry always begins right after it.
            pos++
            it[curr++] = decode(state, unmask(data.substring(pos, pos + length)))
            pos += length
            // When characters remain, the one just after the entry gives the next entry's length
            // as its char code; otherwise the loop switches to the second segment once and then
            // stops.
            if (pos < data.length) {
                // The next entry's length precedes it
                length = data[pos].code
            } else if (!second) {
                second = true
                data = ""
                length = 7
                state = 69
                pos = -1
            } else {
                break
            }
        }
    } as Array<String>

    /**
     * The argument 13 equals the number of a calls below and the number of cases handled in
     * deserialize; names are picked from the table out of sequence, e.g. index 0 uses entry 6 and
     * index 12 uses entry 2.
     */
    override val descriptor: GD = H7(strings[4], this, 13).apply {
        // Element names, in index order
        a(strings[6], true)
        a(strings[8], true)
        a(strings[10], true)
        a(strings[12], true)
        a(strings[13], true)
        a(strings[3], true)
        a(strings[9], true)
        a(strings[15], true)
        a(strings[11], true)
        a(strings[14], true)
        a(strings[5], true)
        a(strings[7], true)
        a(strings[2], true)
    }

    /**
     * Entry i lines up with element index i: entry 0 is DownloadSettingsSerializer, the same one
     * deserialize uses for index 0, and entry 12 is DataSerializer, used for index 12, so
     * reordering here without updating deserialize pairs indices with the wrong serializers.
     */
    override fun a(): Array<Gl<*>> = arrayOf<Gl<*>>(
        DownloadSettingsSerializer,
        HF.b,
        Gz.a(In.b),
        HN.b,
        ProxyConfigSerializer,
        UpdateSettingsSerializer,
        FlagsSerializer,
        DownloadConfigSerializer,
        WindowSettingsSerializer,
        FlagPairSerializer,
        UpdateConfigSerializer2,
        ResponseSerializer,
        DataSerializer
    )

    override fun serialize(encoder: Hh, value: AppSettings) {
        val descriptor = descriptor
        // AppSettings.write fills this output, and output.a(descriptor) is called on it only after
        // write returns.
        val output = encoder.b(descriptor)
        AppSettings.write(value, output, descriptor)
        output.a(descriptor)
    }

    /**
     * Every field starts as a local with a default (null for objects, false for b, 0 for c), so an
     * element absent from the input reaches the constructor with that default.
     */
    override fun deserialize(decoder: Hf): AppSettings {
        // Access the schema descriptor
        val descriptor = descriptor
        decoder.e(descriptor).let { input ->
            // The bit field entries for validating the presence of fields
            var stubbornBitValue: Int = 0
            // The entries for the optional fields
            var p: DownloadSettings? = null
            // b and c are the only primitive fields; a repeated index simply overwrites them,
            // while object fields pass their previous value back into the read call.
            var b = false
            var w: String? = null
            var c = 0
            var t: ProxyConfig? = null
            var k: UpdateSettings? = null
            var m: ToggleState? = null
            var n: DownloadConfig? = null
            var e: Notification? = null
            var d: UpdateOptions? = null
            var y: UpdateConfig2? = null
            var s: ItemGroup2? = null
            // asctx holds index 12, the nested ServerOptions read through DataSerializer.
            var asctx: ServerOptions? = null
            // Find out if the input structure should be processed as ordered or unordered
            val state = input.b()

            // If the input structure is designed to be a strict pattern,
            // the shorthand can be used
            if (state) {
                // Read all elements in order
                p = input.a(descriptor, 0, DownloadSettingsSerializer) as DownloadSettings?
                b = input.a(descriptor, 1)
                // In this branch each of the 13 indices is read exactly once in fixed order with
                // no previous value passed in; index 2 alone goes through input.b with In.b and
                // may yield null. The mask is then forced to 0x7FFFFFFF, which also sets bits
                // above 12.
                w = input.b(descriptor, 2, In.b) as String?
                c = input.e(descriptor, 3)
                t = input.a(descriptor, 4, ProxyConfigSerializer) as ProxyConfig?
                k = input.a(descriptor, 5, UpdateSettingsSerializer) as UpdateSettings?
                m = input.a(descriptor, 6, FlagsSerializer) as ToggleState?
                n = input.a(descriptor, 7, DownloadConfigSerializer) as DownloadConfig?
                e = input.a(descriptor, 8, WindowSettingsSerializer) as Notification?
                d = input.a(descriptor, 9, FlagPairSerializer) as UpdateOptions?
                y = input.a(descriptor, 10, UpdateConfigSerializer2) as UpdateConfig2?
                s = input.a(descriptor, 11, ResponseSerializer) as ItemGroup2?
                asctx = input.a(descriptor, 12, DataSerializer) as ServerOptions?
                // Mark every element as present
                stubbornBitValue = 0x7FFFFFFF
            } else {
                // Read the elements in the order the input provides them
                while (true) {
                    // Each pass reads one index: -1 ends the loop, 0–12 select a field, and any
                    // other value throws bo carrying that index.
                    when (val startIndex = input.b(descriptor)) {
                        // No more elements
                        -1 -> break
                        // Deserialize the first element
                        0 -> {
                            // Passing p as the last argument hands the earlier result back when
                            // index 0 appears more than once.
                            p = input.a(descriptor, 0, DownloadSettingsSerializer, p) as DownloadSettings?
                            stubbornBitValue = stubbornBitValue or 0x1
                        }
                        // Deserialize the second element
                        1 -> {
                            b = input.a(descriptor, 1)
                            // Each index i sets bit 1 shl i; receiving indices 0, 3 and 12 gives
                            // 0x1 or 0x8 or 0x1000 = 0x1009, and a repeated index leaves the mask
                            // unchanged.
                            stubbornBitValue = stubbornBitValue or 0x2
                        }
                        // Deserialize the third element
                        2 -> {
                            w = input.b(descriptor, 2, In.b, w) as String?
                            stubbornBitValue = stubbornBitValue or 0x4
                        }
                        // Deserialize the fourth element
                        3 -> {
                            c = input.e(descriptor, 3)
                            stubbornBitValue = stubbornBitValue or 0x8
                        }
                        // Deserialize the fifth element
                        4 -> {
                            t = input.a(descriptor, 4, ProxyConfigSerializer, t) as ProxyConfig?
                            stubbornBitValue = stubbornBitValue or 0x10
                        }
                        // Deserialize the sixth element
                        5 -> {
                            k = input.a(descriptor, 5, UpdateSettingsSerializer, k) as UpdateSettings?
                            stubbornBitValue = stubbornBitValue or 0x20
                        }
                        // Deserialize the seventh element
                        6 -> {
                            m = input.a(descriptor, 6, FlagsSerializer, m) as ToggleState?
                            stubbornBitValue = stubbornBitValue or 0x40
                        }
                        // Deserialize the eighth element
                        7 -> {
                            n = input.a(descriptor, 7, DownloadConfigSerializer, n) as DownloadConfig?
                            stubbornBitValue = stubbornBitValue or 0x80
                        }
                        // Deserialize the ninth element
                        8 -> {
                            e = input.a(descriptor, 8, WindowSettingsSerializer, e) as Notification?
                            stubbornBitValue = stubbornBitValue or 0x100
                        }
                        // Deserialize the tenth element
                        9 -> {
                            d = input.a(descriptor, 9, FlagPairSerializer, d) as UpdateOptions?
                            stubbornBitValue = stubbornBitValue or 0x200
                        }
                        // Deserialize the eleventh element
                        10 -> {
                            y = input.a(descriptor, 10, UpdateConfigSerializer2, y) as UpdateConfig2?
                            stubbornBitValue = stubbornBitValue or 0x400
                        }
                        // Deserialize the twelfth element
                        11 -> {
                            s = input.a(descriptor, 11, ResponseSerializer, s) as ItemGroup2?
                            stubbornBitValue = stubbornBitValue or 0x800
                        }
                        // Deserialize the thirteenth element
                        12 -> {
                            // Same pattern as the other object fields: the previous asctx is
                            // passed back and bit 0x1000 marks index 12.
                            asctx = input.a(
                                descriptor,
                                12,
                                DataSerializer,
                                asctx
                            ) as ServerOptions?
                            stubbornBitValue = stubbornBitValue or 0x1000
                        }
                        else -> throw bo(startIndex)
                    }
                }
            }
            // Called once after either branch and before the result is built, so it runs whether
            // elements arrived in order or by index.
            input.a(descriptor)

            // The collected mask goes in as valueStringCapacity alongside the 13 field values, and
            // serializationConstructorMarker is passed as null.
            return AppSettings(
                valueStringCapacity = stubbornBitValue,
                general = p,
                needsAuthentication = b,
                strict = w,
                port = c,
                network = t,
                shellScripts = k,
                telemetry = m,
                download = n,
                notifications = e,
                tools = d,
                updates = y,
                items = s,
                advanced = asctx,
                serializationConstructorMarker = null
            )
        }
    }

    /**
     * A string of length one gets an extra XOR with 0x69 before decode applies its own key, so
     * that character passes through two XOR steps; longer strings come back unchanged as a char
     * array.
     */
    private fun unmask(s: String): CharArray {
        val values = s.toCharArray()
        // Single characters carry an extra mask
        if (values.size < 2) {
            values[0] = (values[0].code xor 0x69).toChar()
        }
        return values
    }

    /**
     * Each character is XORed with state combined with a key chosen by its position mod 7, so the
     * key pattern repeats every seven characters; with state 106 at position 8, 8 mod 7 is 1, the
     * key is 80, and 106 xor 80 = 58.
     */
    private fun decode(state: Int, values: CharArray): String {
        var iState = 0
        while (iState < values.size) {
            values[iState] = (values[iState].code xor (state xor when (iState % 7) {
                0 -> 25
                1 -> 80
                2 -> 47
                3 -> 16
                4 -> 18
                5 -> 94
                else -> 105
            })).toChar()
            iState++
        }
        // intern returns the pooled String instance for equal content, so equal entries share one
        // object.
        return String(values).intern()
    }
}
