/*
 * Gathers the icon extension properties listed below into one list that is built on first access
 * and reused afterwards. Inside this getter each name resolves against the Icon receiver, so each
 * icon's own getter runs and builds or returns its cached vector. A new icon file is not included
 * here unless its name is also imported and listed.
 */
package org.jetbrains.crystal.icons

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.crystal.icons.icon.Account
import org.jetbrains.crystal.icons.icon.Bell
import org.jetbrains.crystal.icons.icon.Blog
import org.jetbrains.crystal.icons.icon.Checkmark
import org.jetbrains.crystal.icons.icon.Clear
import org.jetbrains.crystal.icons.icon.ContextHelp
import org.jetbrains.crystal.icons.icon.Copy
import org.jetbrains.crystal.icons.icon.Delete
import org.jetbrains.crystal.icons.icon.Directory
import org.jetbrains.crystal.icons.icon.Documentation
import org.jetbrains.crystal.icons.icon.Download
import org.jetbrains.crystal.icons.icon.Drag
import org.jetbrains.crystal.icons.icon.Error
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
import org.jetbrains.crystal.icons.icon.More
import org.jetbrains.crystal.icons.icon.Plugin
import org.jetbrains.crystal.icons.icon.Search
import org.jetbrains.crystal.icons.icon.Settings
import org.jetbrains.crystal.icons.icon.Slack
import org.jetbrains.crystal.icons.icon.Ssh
import org.jetbrains.crystal.icons.icon.Twitter
import org.jetbrains.crystal.icons.icon.Warning
import org.jetbrains.crystal.icons.icon.WhatsNew
import org.jetbrains.crystal.icons.icon.X
import org.jetbrains.crystal.icons.icon.YouTube

/**
 * Holds the list once it is built; null means AllIcons has not been read yet.
 */
private var __AllIcons: List<ImageVector>? = null
val Icon.AllIcons: List<ImageVector>
    get() {
        // After the first read this returns the same list instance, so later reads build nothing.
        if (__AllIcons != null) {
            return __AllIcons!!
        }
        // Entries keep the alphabetical order written here, and each entry is whatever the
        // matching Icon property returns, for example the vector built by Icon.Ssh.
        __AllIcons = listOf(
            Account,
            Bell,
            Blog,
            Checkmark,
            Clear,
            ContextHelp,
            Copy,
            Delete,
            Directory,
            Documentation,
            Download,
            Drag,
            Error,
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
            More,
            Plugin,
            Search,
            Settings,
            Slack,
            Ssh,
            Twitter,
            Warning,
            WhatsNew,
            X,
            YouTube,
        )
        // The cache was just assigned a non-null list, so this non-null assertion does not fail
        // here.
        return __AllIcons!!
    }
