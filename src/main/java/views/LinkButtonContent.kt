/*
 * Renders a link button whose translated text includes the version from selfUpdates, and calls
 * onClick when the button is pressed.
 */
package views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.i18n.tra

import org.jetbrains.crystal.LinkButton

import org.xnap.commons.i18n.I18n

/**
 * Two unpacked lists joined with +, so the labels below index them as one list.
 */
private val linkButtonLabels =
        unpackStrings("", 7, 114, 0x38, intArrayOf(109, 95, 102, 60, 79, 103, 56)) +
        unpackStrings("", 33, 98, 0x38, intArrayOf(109, 95, 102, 60, 79, 103, 56))

@Composable
fun LinkButtonContent(i18n: I18n, selfUpdates: UpdateInfo, onClick: () -> Unit) {
    LinkButton(
        i18n.tra(
            linkButtonLabels[2],
            linkButtonLabels[1] to linkButtonLabels[3],
            linkButtonLabels[0] to selfUpdates.version
        ),
        onClick = onClick
    )
}
