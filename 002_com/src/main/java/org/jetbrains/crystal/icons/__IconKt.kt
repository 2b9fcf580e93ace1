/*
 * Builds the full list of icons the first time it is read and keeps it in a file-private variable,
 * so later reads return the same list instance. The list holds 34 icons in alphabetical order, and
 * that order is the order callers see. Nothing clears the cached list, so any icon added later
 * must also be added here to appear.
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
import org.jetbrains.crystal.icons.icon.Search
import org.jetbrains.crystal.icons.icon.Settings
import org.jetbrains.crystal.icons.icon.Slack
import org.jetbrains.crystal.icons.icon.Warning
import org.jetbrains.crystal.icons.icon.WhatsNew
import org.jetbrains.crystal.icons.icon.X
import org.jetbrains.crystal.icons.icon.YouTube

/**
 * Returns every icon as a list.
 */
val Icon.AllIcons: List<ImageVector>
  get() {
    // Returning the cached list means the icon values are read only once.
    val cached = __AllIcons
    if (cached != null) {
      return cached
    }

    // Each entry is listed by hand, in the same alphabetical order as the imports.
    val list = listOf(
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
      Search,
      Settings,
      Slack,
      Warning,
      WhatsNew,
      X,
      YouTube
    )
    // Stored before returning, so the next read takes the early return above.
    __AllIcons = list
    return list
  }

/**
 * Null until the first read of AllIcons.
 */
private var __AllIcons: List<ImageVector>? = null
