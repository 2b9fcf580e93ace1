/*
 * Builds one list of every icon vector named below and keeps it in a private top-level variable,
 * so later reads of AllIcons reuse that list instead of rebuilding it. Reading AllIcons creates
 * the list on first use, and every later read returns that same List instance.
 */
package org.jetbrains.crystal.icons

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.crystal.icons.icon.Account
import org.jetbrains.crystal.icons.icon.Bell
import org.jetbrains.crystal.icons.icon.Blog
import org.jetbrains.crystal.icons.icon.Checkmark
import org.jetbrains.crystal.icons.icon.ContextHelp
import org.jetbrains.crystal.icons.icon.Copy
import org.jetbrains.crystal.icons.icon.Delete
import org.jetbrains.crystal.icons.icon.Documentation
import org.jetbrains.crystal.icons.icon.Drag
import org.jetbrains.crystal.icons.icon.Expand
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.icons.icon.Favorite
import org.jetbrains.crystal.icons.icon.FavoriteOutlined
import org.jetbrains.crystal.icons.icon.Feedback
import org.jetbrains.crystal.icons.icon.Gift
import org.jetbrains.crystal.icons.icon.Global
import org.jetbrains.crystal.icons.icon.Help
import org.jetbrains.crystal.icons.icon.Home
import org.jetbrains.crystal.icons.icon.Info
import org.jetbrains.crystal.icons.icon.IssueTracker
import org.jetbrains.crystal.icons.icon.Link
import org.jetbrains.crystal.icons.icon.Lock
import org.jetbrains.crystal.icons.icon.Slack
import org.jetbrains.crystal.icons.icon.WhatsNew
import org.jetbrains.crystal.icons.icon.X
import org.jetbrains.crystal.icons.icon.YouTube

/**
 * Null until AllIcons is first read; after that it holds the list that read built.
 */
private var __AllIcons: List<ImageVector>? = null

public val Icon.AllIcons: List<ImageVector>
    get() {
        // A list that is already cached skips the build, so repeated reads return the identical
        // List instance.
        if (__AllIcons != null) {
            return __AllIcons!!
        }
        // Each entry reads an Icon extension property, so the first read of AllIcons also calls
        // each of those getters. Entries are in alphabetical order, and callers see them in that
        // order.
        __AllIcons = listOf(
            Account,
            Bell,
            Blog,
            Checkmark,
            ContextHelp,
            Copy,
            Delete,
            Documentation,
            Drag,
            Expand,
            ExternalLink,
            Favorite,
            FavoriteOutlined,
            Feedback,
            Gift,
            Global,
            Help,
            Home,
            Info,
            IssueTracker,
            Link,
            Lock,
            Slack,
            WhatsNew,
            X,
            YouTube,
        )
        return __AllIcons!!
    }
