/*
 * Lays out a row node by hand and fills it with progress indicators. It builds a row measure
 * policy with 2-unit spacing and top alignment, reads density, layout direction and view
 * configuration from composition locals, creates or reuses a ComposeUiNode and pushes those four
 * values onto it, then applies the modifier's materializer and emits the content. The content is
 * ten ProgressIndicator calls with values 0.1 to 1.0 followed by one given null. Groups and the
 * node open and close in nested order, and labels, unpacked once, feed the sourceInformation
 * calls.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.materializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import jewel.ProgressIndicator
import org.jetbrains.crystal.geometry.unit

object KitchenSink14 : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, i: Int) {
        val guard = flowGuard()
        if (i and 0x51 xor 0x10 != 0 || !composer.skipping) {
            val spacedBy: Arrangement.Horizontal = Arrangement.spacedBy(2.unit)
            val i1 = 0
            composer.startReplaceableGroup(-1989997165)
            sourceInformation(composer, labels[4])
            val modifier: Modifier = Modifier
            val rowColumnMeasurePolicy = rowMeasurePolicy(spacedBy, Alignment.Top, composer,
                0xe and (i1 shr 3) or (0x70 and (i1 shr 3)))
            val i3 = 0x70 and (i1 shl 3)
            composer.startReplaceableGroup(1376089394)
            sourceInformation(composer, labels[3])
            val localDensity = LocalDensity
            sourceInformationMarkerStart(composer, 103361330, labels[1])
            val consume = composer.consume(localDensity)
            sourceInformationMarkerEnd(composer)
            val localLayoutDirection = LocalLayoutDirection
            sourceInformationMarkerStart(composer, 103361330, labels[2])
            val layoutDirection = composer.consume(localLayoutDirection)
            sourceInformationMarkerEnd(composer)
            val localViewConfiguration = LocalViewConfiguration
            sourceInformationMarkerStart(composer, 103361330, labels[2])
            val viewConfiguration = composer.consume(localViewConfiguration)
            sourceInformationMarkerEnd(composer)
            val function0 = ComposeUiNode.Constructor
            val materialized = materializerOf(modifier)
            // i3 is 0, so i11 is 6; it later yields 0 for the materializer (6 shr 3 = 0) and 0 for
            // i14 (6 shr 9 = 0).
            val i11 = 6 or (0x1c00 and (i3 shl 9))
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A new node is created only while inserting; on recomposition the node already at
            // this slot is taken with useNode.
            if (composer.inserting) {
                composer.createNode(function0)
                if (guard != null) {
                    composer.useNode()
                }
            } else {
                composer.useNode()
            }
            composer.disableReusing()
            // Reusing is switched off while the updater writes the measure policy, density, layout
            // direction and view configuration, and switched back on once all four are set.
            val composerConstructor = Updater<ComposeUiNode>(composer)
            composerConstructor.set(rowColumnMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
            composerConstructor.set(consume, ComposeUiNode.SetDensity)
            composerConstructor.set(layoutDirection, ComposeUiNode.SetLayoutDirection)
            composerConstructor.set(viewConfiguration, ComposeUiNode.SetViewConfiguration)
            composer.enableReusing()
            materialized(SkippableUpdater<ComposeUiNode>(composer), composer, 0x70 and (i11 shr 3))
            composer.startReplaceableGroup(2058660585)
            val i14 = 0xe and (i11 shr 9)
            composer.startReplaceableGroup(-326682362)
            sourceInformation(composer, labels[0])
            // i14 is 0, so (0 and 0xb) xor 2 = 2 and this branch is entered; likewise i16 = 6
            // gives (6 and 0x51) xor 0x10 = 0x10 for the inner test.
            if (i14 and 0xb xor 2 != 0 || !composer.skipping) {
                val i16 = 6 or (0x70 and (i1 shr 6))
                if (i16 and 0x51 xor 0x10 != 0 || !composer.skipping) {
                    composer.startReplaceableGroup(-1741710944)
                    var field = 1
                    while (true) {
                        // field runs from 1 to 10 inclusive, so progress goes 0.1f, 0.2f up to
                        // 1.0f; field = 3 gives 3 / 10.0f = 0.3f.
                        ProgressIndicator((field).toFloat() / 10.0f, null, composer, 0, 2)
                        field++
                        if (!(field <= 10)) break
                    }
                    composer.endReplaceableGroup()
                    ProgressIndicator(null, null, composer, 0, 3)
                    if (guard != null) {
                        composer.skipToGroupEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                if (guard != null) {
                    composer.skipToGroupEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            // These five closes mirror the opens in reverse order: group -326682362, group
            // 2058660585, the node from startReusableNode, group 1376089394, then group
            // -1989997165; a missing or reordered end leaves the composer's groups unbalanced.
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (guard == null) {
                return
            }
        }
        composer.skipToGroupEnd()
    }

    private val labels = unpack()

    // Strings are stored XOR-encoded in chunks, each chunk prefixed by its length
    private fun unpack(): Array<String> {
        // Six slots, one per decoded chunk across both packed strings.
        val result = Array(6) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var chunk = 24
        var key = 16
        var second = false
        var pos = -1
        while (true) {
            pos++
            result[count++] = decode(key, prepare(packed.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = packed[pos].code
                continue
            }
            if (second) {
                break
            }
            packed = ""
            length = packed.length
            chunk = 50
            key = 63
            second = true
            pos = -1
        }
        return result
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk gets an extra XOR with 0xe before decode applies its own mask.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xe).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 2
                1 -> 79
                2 -> 49
                3 -> 22
                4 -> 104
                5 -> 49
                else -> 14
            }
            // With key 16, index 0 uses 16 xor 2 = 18, and indexes 1 and 5 share 16 xor 49 = 33.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
