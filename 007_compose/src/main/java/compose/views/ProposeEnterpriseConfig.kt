/*
 * Renders a full-screen, centered prompt from a suggested machine config: logo, company name,
 * server link and, when the trust store is non-empty, a lock icon that toggles a panel of
 * certificate details. The navigator, config manager and i18n come from composition locals. Texts
 * come from three tables that decodeStringTable fills when the file's top-level values initialize,
 * before any composition reads them. One button starts acceptConfigFromLink in a coroutine and
 * goes back; the other only goes back.
 */
package compose.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon.Companion as PointerIconDefaults
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.sha256

import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings as defaultViewContentPaddings

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.ContextHelp

import jewel.Button
import jewel.Icon
import jewel.ImageFromDataUrl
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit
import jewel.icons.Icon
import jewel.icons.icon.Lock as lock

import kotlinx.coroutines.launch

import com.jetbrains.toolbox.ui.navigation.LocalNavigator

// Texts of this screen are kept encoded and decoded once when the file is loaded.
private val strings = decodeStringTable(
    20, 0x10, intArrayOf(81, 123, 71, 40, 2, 96, 16),
    EncodedPart("", 27, 41),
    EncodedPart("", 56, 24),
)

private val certificateStrings = decodeStringTable(
    13, 0x4e, intArrayOf(105, 41, 91, 125, 114, 40, 78),
    EncodedPart("", 16, 9),
    EncodedPart("", 10, 107),
)

private val lockIconStrings = decodeStringTable(
    2, 0x7d, intArrayOf(90, 39, 11, 62, 3, 4, 125),
    EncodedPart("", 37, 7),
)

@Composable
fun ProposeEnterpriseConfig(machineConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    val navigator = LocalNavigator.current
    val configManager = LocalEnterpriseConfigManager.current
    val i18n = LocalI18n.current

    Column(
        modifier = Modifier.fillMaxSize().padding(defaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(space = 1.unit, alignment = Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(i18n.tr(strings[12]), style = MaterialTheme.typography.h1)
        ImageFromDataUrl(machineConfig.config.companyLogoUrl, "", Modifier.size(16.unit))

        Label(strings[1])
        Text(machineConfig.config.companyName, fontWeight = FontWeight.Bold)

        Row(verticalAlignment = Alignment.Bottom) {
            if (machineConfig.config.httpsTrustStore.any()) {
                // remember sits inside the if, so the toggle lives only while the trust store is
                // non-empty and starts collapsed again if the branch re-enters composition.
                var expanded by remember { mutableStateOf(false) }

                // The panel follows expanded alone: the lock click flips it and dismissing sets it
                // false.
                ContextHelp(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    content = {
                        machineConfig.config.httpsTrustStore.forEach {
                            // One heading and five labels are emitted per certificate, in
                            // trust-store order.
                            Text(i18n.tr(certificateStrings[0]), style = MaterialTheme.typography.h5)
                            Label(i18n.tr(certificateStrings[5], it.subjectDN.name))
                            Label(i18n.tr(certificateStrings[12], it.issuerDN.name))
                            Label(i18n.tr(certificateStrings[2], it.notBefore.toInstant().toString()))
                            Label(i18n.tr(certificateStrings[1], it.notAfter.toInstant().toString()))
                            // The fingerprint is a SHA-256 hash of the certificate's encoded
                            // bytes, recomputed each time the panel content composes.
                            Label(i18n.tr(certificateStrings[9], it.encoded.sha256().fingerprint()))
                        }
                    },
                    button = {
                        Icon(
                            Icon.lock,
                            i18n.tr(lockIconStrings[1]),
                            2.unit,
                            modifier = Modifier
                                .pointerHoverIcon(PointerIconDefaults.Hand)
                                .clickable { expanded = !expanded },
                        )
                    },
                )
            }

            Link(
                url = machineConfig.config.tbeServerUrl,
                text = machineConfig.config.tbeServerUrl,
                returnImmediately = true,
            )
        }

        Label(strings[15],
            modifier = Modifier.padding(vertical = 2.unit))

        Button(i18n.tr(strings[3]), {
            // launch returns at once, so navigator.back() runs without waiting for
            // acceptConfigFromLink; the work runs in configManager's own coroutine scope.
            configManager.launch { configManager.acceptConfigFromLink(machineConfig) }
            navigator.back()
        }, focused = true)

        // This button calls nothing on configManager.
        Button(i18n.tr(strings[16]), {
            navigator.back()
        })
    }
}

/**
 * firstLength is the first chunk's length; later lengths are read from the text itself.
 */
private class EncodedPart(val text: String, val firstLength: Int, val key: Int)

// Each part holds length-prefixed chunks; every chunk is XOR-decoded with the part's key and the rotating mask.
private fun decodeStringTable(size: Int, shortMask: Int, mask: IntArray, vararg parts: EncodedPart): Array<String> {
    /**
     * Slots no chunk reaches stay empty strings; index runs on across parts, so the second part's
     * chunks follow the first's.
     */
    val table = Array(size) { "" }
    var index = 0
    for (part in parts) {
        var length = part.firstLength
        var position = 0
        while (true) {
            // Layout example: with firstLength 3 the first chunk is text[0 until 3]; the char at 3
            // gives the next length L by its code, and that chunk is text[4 until 4 + L].
            val chars = part.text.substring(position, position + length).toCharArray()
            // One-char chunks get an extra XOR with shortMask before the shared step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (i in chars.indices) {
                // The mask index restarts at 0 in each chunk, so a chunk's eighth char reuses
                // mask[0].
                chars[i] = (chars[i].code xor (part.key xor mask[i % 7])).toChar()
            }
            // intern makes equal decoded texts share one instance.
            table[index++] = String(chars).intern()
            position += length
            // Ends the part once a chunk reaches the text's end, so no length char is read past
            // it.
            if (position >= part.text.length) break
            length = part.text[position].code
            position++
        }
    }
    return table
}
