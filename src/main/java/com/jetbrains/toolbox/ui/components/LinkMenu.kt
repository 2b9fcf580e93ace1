/*
 * Supplies a composable that, given a URL, returns a one-entry menu list whose item copies that
 * URL to the system clipboard as plain text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.desktop.clipboard.Attachment
import com.jetbrains.toolbox.desktop.clipboard.AttachmentTypes
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSystemClipboard

import kotlinx.coroutines.launch

import org.jetbrains.crystal.MenuItem

val CopyLinkMenuItems = @Composable { url: String ->
    val i18n = LocalI18n.current
    val clipboard = LocalSystemClipboard.current
    val appScope = LocalAppCoroutineScope.current
    // The list is rebuilt only when the URL, translator, clipboard or scope changes, so the click
    // handler never holds stale values.
    remember(url, i18n, clipboard, appScope) {
        listOf(
            MenuItem(
                text = i18n.tr("Copy link address"),
                onClick = {
                    appScope.launch {
                        // The clipboard write is launched in the app coroutine scope, with a
                        // single plain-text attachment carrying the URL.
                        clipboard.setContent(arrayOf(Attachment(AttachmentTypes.Text.PLAIN, url)))
                    }
                }
            )
        )
    }
}
