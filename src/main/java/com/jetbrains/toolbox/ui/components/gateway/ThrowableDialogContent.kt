/*
 * Renders the body of an error dialog for a Throwable, picking a layout by its type. Environment
 * errors, alone or inside a composite connection error, show a localized title and an optional
 * description for each error. Any other throwable shows its class name as the title and its
 * message below. Every title passes through prefixedDialogTitle with the provider name, which may
 * be null.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
internal fun ThrowableDialogContent(providerName: String?, t: Throwable) {
    // A lone EnvironmentError is wrapped in a one-element list so it follows the same path as a
    // composite error's inner list.
    when (t) {
        is ConnectionError.CompositeError -> {
            EnvironmentErrorComponent(providerName, t.errors)
        }
        is EnvironmentError -> {
            EnvironmentErrorComponent(providerName, listOf(t))
        }
        else -> {
            DefaultThrowableComponent(providerName, t)
        }
    }
}

@Composable
private fun DefaultThrowableComponent(providerName: String?, t: Throwable) {
    SpacedColumn(
        1.unit
    ) {
        Text(
            text = prefixedDialogTitle(providerName, t.javaClass.simpleName),
            fontWeight = FontWeight.Bold
        )

        val errorMessage = t.message
        // With no message, a translated line naming the class is shown instead, so the body always
        // has a second line.
        if (errorMessage != null) {
            Text(errorMessage)
        } else {
            val i18n = LocalI18n.current
            Text(i18n.tr("Unknown error: {{error}}", "error" to t.javaClass.simpleName))
        }
    }
}

@Composable
private fun EnvironmentErrorComponent(providerName: String?, errors: List<EnvironmentError>) {
    val i18n = LocalI18n.current
    // Only a list of exactly one error renders directly; any other count, including an empty list,
    // takes the else branch, and an empty list draws an empty column.
    if (errors.size == 1) {
        val error = errors.single()
        SpacedColumn(
            1.unit
        ) {
            Text(prefixedDialogTitle(providerName, error.localized.localize(i18n)), fontWeight = FontWeight.Bold)
            error.description?.let { DescriptionList(it) }
        }
    } else {
        SpacedColumn(
            1.unit
        ) {
            errors.forEach { error ->
                ErrorMessage {
                    // Each error is passed back as a one-element list, so the recursion goes only
                    // one level deep.
                    EnvironmentErrorComponent(providerName, listOf(error))
                }
            }
        }
    }
}
