/*
 * Shows an error for a development environment inside a titled gateway view, picking the layout
 * from the throwable's runtime type. GatewayErrorMoreInfo wraps GatewayThrowableInfo, which sends
 * environment errors through EnvironmentError and ConnectionErrorItem down to
 * EnvironmentErrorComponent, and sends any other throwable to a plain message with a Restart link.
 * Each environment error's description tree is drawn node by node. Action nodes become FixAction
 * links, which run the action off the main thread, show a checkmark or warning icon, and may call
 * restartAction. The same restartAction is passed unchanged through every level so that each error
 * view can trigger it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.gateway.Bulletpoints
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.VerticalScrollableLayout

@Composable
fun GatewayErrorMoreInfo(
  devEnvironmentName: String,
  backgroundColors: BackgroundColors,
  error: Throwable,
  restartAction: () -> Unit,
  modifier: Modifier = Modifier,
  content: @Composable RowScope.() -> Unit = {},
) {
    // The environment name is marked with notr so the title is shown as-is rather than looked up
    // for translation.
    GatewayView(
        ViewTitle(devEnvironmentName.notr()),
        backgroundColors = backgroundColors
    ) {
        GatewayThrowableInfo(error, modifier, restartAction, content)
    }
}

@Composable
fun GatewayThrowableInfo(
    t: Throwable,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
    content: @Composable RowScope.() -> Unit = {},
) {
    // Only EnvironmentError gets the structured view; anything else, including plain exceptions,
    // falls back to its message text plus the caller's extra row content.
    when (t) {
        is EnvironmentError -> EnvironmentError(t, modifier, restartAction)
        else -> DefaultThrowableComponent(t, modifier, restartAction, content)
    }
}

@Composable
private fun EnvironmentError(environmentError: EnvironmentError, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    when (environmentError) {
        is ConnectionError -> ConnectionErrorItem(environmentError, modifier, restartAction)
        else -> EnvironmentErrorComponent(listOf(environmentError), modifier, restartAction)
    }
}

@Composable
private fun ConnectionErrorItem(error: ConnectionError, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    // A composite is flattened one level: its errors list goes straight to
    // EnvironmentErrorComponent, so composites nested inside that list are not expanded further.
    when (error) {
        is ConnectionError.CompositeError -> ConnectionErrorItem(error.errors, modifier, restartAction)
        else -> EnvironmentErrorComponent(listOf(error), modifier, restartAction)
    }
}

@Composable
private fun ConnectionErrorItem(errors: List<ConnectionError>, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    EnvironmentErrorComponent(errors, modifier, restartAction)
}

@Composable
private fun DefaultThrowableComponent(
    t: Throwable,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
    content: @Composable RowScope.() -> Unit = {},
) {
    ErrorMessage(modifier) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            MessageTextAndActions(
                message = t.message ?: t.javaClass.simpleName,
            ) {
                Link(text = "Restart", action = restartAction)
            }
            content()
        }
    }
}

@Composable
private fun EnvironmentErrorComponent(
    errors: List<EnvironmentError>,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
) {
    ErrorMessage(modifier) {
        val i18n = LocalI18n.current
        // singleOrNull yields null both for an empty list and for two or more errors, so a shared
        // header appears only when there is exactly one error with a localized message. For
        // example, a single error shows its message once on top, while a composite of three shows
        // each message next to its own description.
        val mainErrorMessage = errors.singleOrNull()?.localized?.let { it.localize(i18n) }
        VerticalScrollableLayout(modifier = Modifier.fillMaxWidth()) {
            if (mainErrorMessage != null) {
                Text(mainErrorMessage)
            }
            errors.forEach { error ->
                // Without a single header, each error shows its own message
                if (mainErrorMessage == null) {
                    error.localized?.let { Text(it.localize(i18n)) }
                }
                error.description?.let { RenderDescriptionTree(it, restartAction) }
            }
        }
    }
}

@Composable
private fun RenderDescriptionTree(tree: DescriptionTree, restartAction: () -> Unit) {
    val i18n = LocalI18n.current
    when (tree) {
        is DescriptionTree.Text -> Text(tree.text.localize(i18n))
        is DescriptionTree.Code -> CodeBlock(text = tree.text)
        is DescriptionTree.Bulletpoints -> Bulletpoints(tree.bulletpoints.map { it.localize(i18n) })
        is DescriptionTree.Action -> {
            val text = tree.text.localize(i18n)
            // Keyed on tree so the same suspend lambda survives recompositions and is rebuilt only
            // when a different action node is shown.
            val suspendingAction = remember(tree) { suspend { tree.action.execute() } }
            FixAction(
                text = text,
                action = suspendingAction,
                restartAction = restartAction,
            )
        }
    }
}

@Composable
private fun FixAction(
    text: String,
    action: suspend () -> Boolean,
    restartAction: () -> Unit,
) {
    val navigator = LocalNavigator.current
    // Observed so the coroutine below can tell whether the user navigated away while the fix was
    // running.
    val currentScreen by navigator.current.collectAsState()
    val fixInProgress = remember { mutableStateOf(false) }
    val fixResult = remember { mutableStateOf<Boolean?>(null) }

    val scope = rememberCoroutineScope()
    // No icon before the first attempt; after an attempt, a checkmark means the action returned
    // true and a warning means it returned false or threw.
    val icon: ImageKey? = when (fixResult.value) {
        null -> null
        true -> GenericImageKeys.Checkmark
        false -> GenericImageKeys.Warning
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        if (icon != null) {
            Icon(imageKey = icon)
        }
        Link(
            text = text,
            enabled = !fixInProgress.value,
            action = {
                if (fixInProgress.value) return@Link
                // Set before the coroutine starts, so the link is disabled for as long as the
                // action runs.
                fixInProgress.value = true
                scope.launch(Dispatchers.IO) {
                    // Read when the coroutine starts; the delegated state is read again after the
                    // action so the two screens can be compared.
                    val screenBeforeFix = currentScreen
                    val success = try {
                        action()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other exception counts as a failed fix and shows the warning icon
                        // rather than crashing the coroutine.
                        false
                    } finally {
                        fixInProgress.value = false
                    }
                    fixResult.value = success
                    fixInProgress.value = false
                    // Restart only while the user is still on the same screen
                    if (success && currentScreen == screenBeforeFix) {
                        restartAction()
                    }
                }
            },
        )
    }
}
