/*
 * Renders the body of an error dialog from a Throwable. Connection and environment errors are
 * turned into a list for EnvironmentErrorComponent, and any other Throwable gets a generic view of
 * its class name and message, with titles built by prefixedDialogTitle from the optional provider
 * name.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
public fun ThrowableDialogContent(providerName: String?, t: Throwable) {
    when (t) {
        is ConnectionError.CompositeError -> EnvironmentErrorComponent(providerName, t.errors)
        is EnvironmentError -> EnvironmentErrorComponent(providerName, listOf(t))
        else -> DefaultThrowableComponent(providerName, t)
    }
}

@Composable
private fun DefaultThrowableComponent(providerName: String?, t: Throwable) {
    VerticalZebra(1.unit) {
        Text(
            prefixedDialogTitle(providerName, t.javaClass.simpleName),
            fontWeight = FontWeight.Bold
        )
        val exceptionMessage = t.message
        // A Throwable with no message falls back to a translated line naming its simple class, for
        // example "NullPointerException".
        if (exceptionMessage != null) {
            Text(exceptionMessage)
        } else {
            val i18n = LocalI18n.current
            Text(i18n.tr("Unknown error: {{error}}", "error" to t.javaClass.simpleName))
        }
    }
}

@Composable
internal fun EnvironmentErrorComponent(providerName: String?, errors: List<EnvironmentError>) {
    val i18n = LocalI18n.current
    // Only a single error shows its description; with several, each gets just its bold title, and
    // an empty list renders an empty column.
    if (errors.size == 1) {
        val error = errors.single()

        VerticalZebra(1.unit) {

            Text(prefixedDialogTitle(providerName, error.localized.localize(i18n)), fontWeight = FontWeight.Bold)

            error.description?.let {
                // Link clicks in the description are ignored
                DescriptionList(it, onLinkClick = remember { {} })
            }
        }
    } else {
        VerticalZebra(1.unit) {
            errors.forEach { error ->
                ErrorMessage {
                    Text(
                        prefixedDialogTitle(providerName, error.localized.localize(LocalI18n.current)),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
