/*
 * Renders a collapsible proxy settings section from settings collected as Compose state, and sends
 * every change back through the settings manager's updateSettings. A switch turns the proxy on or
 * off. While it is on, radio buttons choose a type, a panel shows details for that type, and a
 * text field edits the proxy URL. Each accepted write produces new settings, which flow back
 * through collectAsState and recompose the section. Labels come from the strings and lambdaStrings
 * arrays, which are decoded once when the file's class loads, before any call.
 */
package compose.views.settings.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import compose.views.settings.relocateOnInit

/**
 * The caller owns the open state, because expanded and onClick go straight to CollapsibleSection;
 * revealOnInit only decides whether relocateOnInit wraps the section's modifier.
 */
@Composable
fun ProxySection(
    expanded: Boolean = false,
    onClick: () -> Unit,
    revealOnInit: Boolean = false
) {
    val settingsManager = LocalSettingsManager.current
    // Because collectAsState subscribes to the settings flow, every updateSettings call below
    // leads to a recomposition with the new value.
    val settings by settingsManager.settings.collectAsState()
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current
    // mapOf keeps insertion order, so the radio buttons appear in this order. DISABLED has no
    // entry because it is shown as SYSTEM below.
    val proxyTypeDescriptions = mapOf(
        ProxyType.SYSTEM to i18n.tr(strings[8]),
        ProxyType.AUTOMATIC to i18n.tr(strings[3]),
        ProxyType.HTTP to i18n.tr(strings[5]),
        ProxyType.SOCKS to i18n.tr(strings[6])
    )

    val modifier = Modifier.let { if (revealOnInit) relocateOnInit(it) else it }

    CollapsibleSection(
        title = i18n.tr(strings[0]),
        expanded = expanded,
        onClick = onClick,
        modifier = modifier
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // A disabled proxy is shown as the system proxy type
            val currentProxyType = settings.proxy.type.let {
                if (it == ProxyType.DISABLED) {
                    ProxyType.SYSTEM
                } else {
                    it
                }
            }
            BooleanPreference(
                description =
                    if (settings.proxy.enabled) i18n.tr(lambdaStrings[2])
                    else i18n.tr(lambdaStrings[7]),
                checked = settings.proxy.enabled,
                onCheckedChange = {
                    if (it) {
                        // Turning the proxy on uses the displayed type, so a stored DISABLED is
                        // enabled as SYSTEM.
                        settingsManager.updateSettings { s -> s.withEnabledProxy(currentProxyType) }
                    } else {
                        settingsManager.updateSettings { s -> s.withDisabledProxy() }
                    }
                }
            )
            // The type chooser shows only while the proxy is enabled. The visibility callback runs
            // expanded() or collapsed() with the new state.
            FadeInOut(
                visible = settings.proxy.enabled,
                onVisibilityChange = { visible ->
                    if (visible) {
                        expanded()
                    } else {
                        collapsed()
                    }
                },
                content = {
                    Column {
                        proxyTypeDescriptions.forEach { (proxyType, description) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // selected is compared with the mapped type, so a stored DISABLED
                                // highlights the SYSTEM button. A click writes that button's type
                                // with the proxy enabled.
                                RadioButton(
                                    selected = proxyType == currentProxyType,
                                    onClick = {
                                        settingsManager.updateSettings { s -> s.withEnabledProxy(proxyType) }
                                    }
                                )
                                Text(text = description)
                            }
                        }
                    }
                }
            )

            // Fields of the selected proxy type
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.animateContentSize(defaultTween())
            ) {
                // System fields
                FadeInOut(
                    visible = settings.proxy.enabled &&
                            currentProxyType == ProxyType.SYSTEM,
                    onVisibilityChange = { visible ->
                        if (visible) {
                            // The three panels in this Box test different proxy types, so at most
                            // one is visible at a time. The system panel shows host and port from
                            // environment variables joined by a colon, and listOfNotNull drops a
                            // null one: a host alone prints with no colon.
                            expanded()
                        } else {
                            collapsed()
                        }
                    },
                    content = {
                        val proxyHost = osIntegration.getEnvVariable(osIntegration.PROXY_HOST)
                        val proxyPort = osIntegration.getEnvVariable(osIntegration.PROXY_PORT)
                        Text(text = listOfNotNull(proxyHost, proxyPort).joinToString(":"))
                    }
                )

                // Automatic fields
                FadeInOut(
                    visible = settings.proxy.enabled &&
                            currentProxyType == ProxyType.AUTOMATIC,
                    onVisibilityChange = { visible ->
                        if (visible) {
                            expanded()
                        } else {
                            collapsed()
                        }
                    },
                    content = {
                        Text(text = settings.proxy.url)
                        val updatedInvalidUrlFeedback = settings.proxy.lastInvalidUrl
                        if (updatedInvalidUrlFeedback != null) {
                            // lastInvalidUrl is copied to a local so that the null check
                            // smart-casts it to String.
                            Text(text = updatedInvalidUrlFeedback)
                        }
                    }
                )

                // Manual fields
                FadeInOut(
                    visible = settings.proxy.enabled &&
                            (
                                    currentProxyType == ProxyType.HTTP ||
                                            currentProxyType == ProxyType.SOCKS
                                    ),
                    onVisibilityChange = { visible ->
                        if (visible) {
                            expanded()
                        } else {
                            collapsed()
                        }
                    },
                    content = {
                        Text(text = settings.proxy.url)
                        val updatedInvalidUrlFeedback = settings.proxy.lastInvalidUrl
                        if (updatedInvalidUrlFeedback != null) {
                            // This feedback comes from settings, not from the text field's local
                            // invalidUrlFeedback state below.
                            Text(text = updatedInvalidUrlFeedback)
                        }
                    }
                )
            }

            // Proxy URL input
            val invalidUrlFeedback = remember { mutableStateOf("") }
            // invalidUrlFeedback holds the last input that updateSettings rejected, or "" after an
            // accepted edit, and isError is true only while it is non-empty. For example, a
            // rejected "abc" is kept and flags the field. The field's value is always read from
            // settings.proxy.url.
            FadeInOut(
                visible = settings.proxy.enabled,
                content = {
                    TextField(
                        value = settings.proxy.url,
                        onValueChange = { input ->
                            val updatedSettings = settingsManager.updateSettings { s -> s.withProxyUrl(input) }
                            invalidUrlFeedback.value = if (updatedSettings) "" else input
                        },
                        isError = invalidUrlFeedback.value.isNotEmpty()
                    )
                }
            )
        }
    }
}

// Texts of this file are stored encoded and decoded when the file class loads
private val strings: Array<String> = run {
    // Entries are filled in order, and the unchecked cast at the end assumes that all ten slots
    // were written.
    val result = arrayOfNulls<String>(10)
    var count = 0
    var data = ""
    var length = data.length
    // The data is read as a run of chunks. Each chunk is chunkLength chars long, and the code of
    // the char just after it gives the length of the next chunk.
    var chunkLength = 5
    // index starts at -1 because every read first steps past a length char.
    var index = -1
    outer@ while (true) {
        // The first data string is decoded with this key, and the second string with the key set
        // below.
        var key = 14
        index++
        var chunk = data.substring(index, index + chunkLength)
        var secondPart = false
        while (true) {
            // Each chunk becomes one entry, in the order it appears.
            result[count++] = decodeString(key, toKeyedChars(chunk))
            index += chunkLength
            if (index < length) {
                // The length char after the current chunk sets the size of the next one. In the
                // first string, control goes back to the outer loop and keeps that loop's key.
                chunkLength = data[index].code
                if (!secondPart) continue@outer
            } else if (!secondPart) {
                // When the first string runs out, reading switches to the second string, with its
                // own first chunk length and index reset to -1.
                data = ""
                length = data.length
                chunkLength = 19
                index = -1
            } else {
                // The end of the second string ends decoding.
                break@outer
            }
            key = 43
            index++
            chunk = data.substring(index, index + chunkLength)
            // Once secondPart is true, later chunks stay in the inner loop and keep the second
            // key.
            secondPart = true
        }
    }
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

/**
 * Built the same way as strings, with thirteen slots, a first chunk length of 28, keys 2 and then
 * 17, and the lambda decoders.
 */
private val lambdaStrings: Array<String> = run {
    val result = arrayOfNulls<String>(13)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 28
    var index = -1
    outer@ while (true) {
        var key = 2
        index++
        var chunk = data.substring(index, index + chunkLength)
        var secondPart = false
        while (true) {
            result[count++] = decodeLambdaString(key, toLambdaKeyedChars(chunk))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
                if (!secondPart) continue@outer
            } else if (!secondPart) {
                data = ""
                length = data.length
                chunkLength = 24
                index = -1
            } else {
                break@outer
            }
            key = 17
            index++
            chunk = data.substring(index, index + chunkLength)
            secondPart = true
        }
    }
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

/**
 * A one-char chunk has that char XORed with 0x6a before the main pass, and longer chunks pass
 * through unchanged. An empty chunk throws ArrayIndexOutOfBoundsException at chars[0].
 */
private fun toKeyedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6a).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key XOR a mask chosen by its position modulo 7, so the pattern repeats
 * every seven chars. With key 14, position 0 uses 14 xor 2 = 12 and position 8 uses 14 xor 91 =
 * 85.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 2
            1 -> 91
            2 -> 21
            3 -> 43
            4 -> 53
            5 -> 79
            else -> 106
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance, so equal entries share one String object.
    return String(chars).intern()
}

/**
 * Same rule as toKeyedChars, but a one-char chunk is XORed with 0x67.
 */
private fun toLambdaKeyedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x67).toChar()
    }
    return chars
}

/**
 * Same position-modulo-7 scheme as decodeString, with its own mask table. With key 2, position 0
 * uses 2 xor 103 = 101.
 */
private fun decodeLambdaString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 103
            1 -> 38
            2 -> 84
            3 -> 11
            4 -> 70
            5 -> 113
            else -> 103
        }
        // XOR is its own inverse, so applying the same key and mask again would restore the input
        // char.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
