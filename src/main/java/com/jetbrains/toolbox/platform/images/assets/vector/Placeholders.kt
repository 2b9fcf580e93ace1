/*
 * Gives each named icon a lazily built 16x16 vector, all made by the one private builder, so every
 * icon here renders as the same square and differs only by the name it carries. Each property
 * builds its vector on first read and keeps it afterwards. The lazy delegate's default mode is
 * synchronized, so concurrent first readers still get a single instance.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The art of these icons is not in the sources: each is a plain placeholder, one filled square in
 * the 16x16 box the other icons use, drawn in the tint of the place that shows it.
 */
private fun placeholder(name: String): ImageVector =
  ImageVector.Builder(name = name, defaultWidth = 16.dp, defaultHeight = 16.dp, viewportWidth = 16f, viewportHeight = 16f)
    .apply {
      // The fill is opaque white, so the square shows white when no tint is applied, and any tint
      // replaces that colour.
      path(fill = SolidColor(Color.White)) {
        // The square runs from 3 to 13 on both axes: 10 units wide with a 3-unit margin on each
        // side, so it is centred in the 16-unit viewport (3 + 10 + 3 = 16).
        moveTo(3f, 3f)
        lineTo(13f, 3f)
        // At the 16dp default size, each viewport unit is 1dp, so the square is drawn 10dp across.
        lineTo(13f, 13f)
        lineTo(3f, 13f)
        // close() adds the left edge back to (3, 3), which makes the square one closed subpath.
        close()
      }
    }
    .build()

/**
 * The string passed here becomes the ImageVector's name, and nothing in the code ties it to the
 * property name.
 */
val bell: ImageVector by lazy { placeholder("Bell") }
val blog: ImageVector by lazy { placeholder("Blog") }
val checkmark: ImageVector by lazy { placeholder("Checkmark") }
val chevronDown: ImageVector by lazy { placeholder("ChevronDown") }
val chevronLeft: ImageVector by lazy { placeholder("ChevronLeft") }
val chevronRight: ImageVector by lazy { placeholder("ChevronRight") }
val close: ImageVector by lazy { placeholder("Close") }
val collapse: ImageVector by lazy { placeholder("Collapse") }
val connectionActive: ImageVector by lazy { placeholder("ConnectionActive") }
val connectionHibernated: ImageVector by lazy { placeholder("ConnectionHibernated") }
val contextHelp: ImageVector by lazy { placeholder("ContextHelp") }
val copy: ImageVector by lazy { placeholder("Copy") }
val delete: ImageVector by lazy { placeholder("Delete") }
val documentation: ImageVector by lazy { placeholder("Documentation") }
val download: ImageVector by lazy { placeholder("Download") }
val downloadLocally: ImageVector by lazy { placeholder("DownloadLocally") }
val drag: ImageVector by lazy { placeholder("Drag") }
val error: ImageVector by lazy { placeholder("Error") }
val externalLink: ImageVector by lazy { placeholder("ExternalLink") }
val eye: ImageVector by lazy { placeholder("Eye") }
val eyeClosed: ImageVector by lazy { placeholder("EyeClosed") }
val folder: ImageVector by lazy { placeholder("Folder") }
val gift: ImageVector by lazy { placeholder("Gift") }
val home: ImageVector by lazy { placeholder("Home") }
val information: ImageVector by lazy { placeholder("Information") }
val issueTracker: ImageVector by lazy { placeholder("IssueTracker") }
val keyboard: ImageVector by lazy { placeholder("Keyboard") }
val link: ImageVector by lazy { placeholder("Link") }
val local: ImageVector by lazy { placeholder("Local") }
val lock: ImageVector by lazy { placeholder("Lock") }
val more: ImageVector by lazy { placeholder("More") }
val newChat: ImageVector by lazy { placeholder("NewChat") }
val offline: ImageVector by lazy { placeholder("Offline") }
val panel: ImageVector by lazy { placeholder("Panel") }
val plugin: ImageVector by lazy { placeholder("Plugin") }
val rename: ImageVector by lazy { placeholder("Rename") }
val restart: ImageVector by lazy { placeholder("Restart") }
val running: ImageVector by lazy { placeholder("Running") }
val search: ImageVector by lazy { placeholder("Search") }
val sidebar: ImageVector by lazy { placeholder("Sidebar") }
val update: ImageVector by lazy { placeholder("Update") }
val user: ImageVector by lazy { placeholder("User") }
val vcs: ImageVector by lazy { placeholder("Vcs") }
val warning: ImageVector by lazy { placeholder("Warning") }
val whatsNew: ImageVector by lazy { placeholder("WhatsNew") }
val wideWindow: ImageVector by lazy { placeholder("WideWindow") }
/**
 * From here on, the list leaves alphabetical order, but each entry is still built the same way.
 */
val aiAssistant: ImageVector by lazy { placeholder("AiAssistant") }
val cwm: ImageVector by lazy { placeholder("Cwm") }
val connectionError: ImageVector by lazy { placeholder("ConnectionError") }
val expand: ImageVector by lazy { placeholder("Expand") }
/**
 * Another icon needs only one more lazy property that passes its name to the shared builder.
 */
val fire: ImageVector by lazy { placeholder("Fire") }
