/*
 * Resolves image keys from the GenericImageKeys set into SourceImage values for the UI. A key from
 * any other set gets null straight away. Otherwise the key's short name picks the image. Most
 * names map to a prebuilt vector asset through its sourceImage property. A few map to SVG files
 * loaded through a reader that each provider instance creates once and reuses on every call. Any
 * short name not listed, and "list", resolves to null.
 */
package com.jetbrains.toolbox.platform.images.assets

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.assets.vector.add
import com.jetbrains.toolbox.platform.images.assets.vector.arrowLeft
import com.jetbrains.toolbox.platform.images.assets.vector.arrowRight
import com.jetbrains.toolbox.platform.images.assets.vector.bell
import com.jetbrains.toolbox.platform.images.assets.vector.blog
import com.jetbrains.toolbox.platform.images.assets.vector.checkmark
import com.jetbrains.toolbox.platform.images.assets.vector.chevronDown
import com.jetbrains.toolbox.platform.images.assets.vector.chevronLeft
import com.jetbrains.toolbox.platform.images.assets.vector.chevronRight
import com.jetbrains.toolbox.platform.images.assets.vector.close
import com.jetbrains.toolbox.platform.images.assets.vector.collapse
import com.jetbrains.toolbox.platform.images.assets.vector.connectionActive
import com.jetbrains.toolbox.platform.images.assets.vector.connectionHibernated
import com.jetbrains.toolbox.platform.images.assets.vector.contextHelp
import com.jetbrains.toolbox.platform.images.assets.vector.copy
import com.jetbrains.toolbox.platform.images.assets.vector.delete
import com.jetbrains.toolbox.platform.images.assets.vector.documentation
import com.jetbrains.toolbox.platform.images.assets.vector.download
import com.jetbrains.toolbox.platform.images.assets.vector.downloadLocally
import com.jetbrains.toolbox.platform.images.assets.vector.drag
import com.jetbrains.toolbox.platform.images.assets.vector.error
import com.jetbrains.toolbox.platform.images.assets.vector.externalLink
import com.jetbrains.toolbox.platform.images.assets.vector.eye
import com.jetbrains.toolbox.platform.images.assets.vector.eyeClosed
import com.jetbrains.toolbox.platform.images.assets.vector.faq
import com.jetbrains.toolbox.platform.images.assets.vector.favorite
import com.jetbrains.toolbox.platform.images.assets.vector.favoriteOutlined
import com.jetbrains.toolbox.platform.images.assets.vector.feedback
import com.jetbrains.toolbox.platform.images.assets.vector.folder
import com.jetbrains.toolbox.platform.images.assets.vector.gift
import com.jetbrains.toolbox.platform.images.assets.vector.global
import com.jetbrains.toolbox.platform.images.assets.vector.hamburger
import com.jetbrains.toolbox.platform.images.assets.vector.homeFolder
import com.jetbrains.toolbox.platform.images.assets.vector.home
import com.jetbrains.toolbox.platform.images.assets.vector.information
import com.jetbrains.toolbox.platform.images.assets.vector.issueTracker
import com.jetbrains.toolbox.platform.images.assets.vector.keyboard
import com.jetbrains.toolbox.platform.images.assets.vector.link
import com.jetbrains.toolbox.platform.images.assets.vector.local
import com.jetbrains.toolbox.platform.images.assets.vector.lock
import com.jetbrains.toolbox.platform.images.assets.vector.more
import com.jetbrains.toolbox.platform.images.assets.vector.newChat
import com.jetbrains.toolbox.platform.images.assets.vector.offline
import com.jetbrains.toolbox.platform.images.assets.vector.panel
import com.jetbrains.toolbox.platform.images.assets.vector.plugin
import com.jetbrains.toolbox.platform.images.assets.vector.rename
import com.jetbrains.toolbox.platform.images.assets.vector.report
import com.jetbrains.toolbox.platform.images.assets.vector.restart
import com.jetbrains.toolbox.platform.images.assets.vector.running
import com.jetbrains.toolbox.platform.images.assets.vector.search
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import com.jetbrains.toolbox.platform.images.assets.vector.sidebarCollapsed
import com.jetbrains.toolbox.platform.images.assets.vector.sidebar
import com.jetbrains.toolbox.platform.images.assets.vector.update
import com.jetbrains.toolbox.platform.images.assets.vector.userGroup
import com.jetbrains.toolbox.platform.images.assets.vector.user
import com.jetbrains.toolbox.platform.images.assets.vector.vcs
import com.jetbrains.toolbox.platform.images.assets.vector.warning
import com.jetbrains.toolbox.platform.images.assets.vector.whatsNew
import com.jetbrains.toolbox.platform.images.assets.vector.wideWindow
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

/**
 * Keeps a single resource reader. Every branch of resolveImage that loads an SVG file uses it, and
 * the vector-asset branches do not touch it.
 */
class GenericImageProvider : ImageProvider {

    /**
     * Built once with the "images/" prefix. The file names passed to resourceImage below, such as
     * "cpu.svg", "memory.svg" and "chat-send.svg", are given without that prefix and are read
     * through this reader.
     */
    private val reader = this.jvmResourceReader("images/")

    /**
     * Returns the image for a key, or null when this provider does not supply one. Only the
     * "chat-stop" branch reads isDark. Every other branch gives the same result in light and dark
     * mode. For example, a GenericImageKeys key with short name "arrow-left" returns
     * arrowLeft.sourceImage whatever isDark is.
     */
    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        // This check runs before any name matching. A key from another key set is never answered
        // here, even if its short name happens to equal one of the names below, such as "add".
        if (!key.isQualifiedBy(GenericImageKeys::class)) return null
        // Kept in a local because the "chat-stop" branch passes the short name itself on as the
        // resource name, as well as using it as the match value.
        val shortName = key.shortName()
        // Matching is exact string equality, and the names mix hyphens and dots ("arrow-left",
        // "context.help", "eye.closed", "home-folder"). So "context-help" or "eye-closed" fall
        // through to else and resolve to null. Adding a key means adding its exact short name
        // here, and either a vector import or an SVG file under the reader's prefix. "list" maps
        // to null explicitly, which gives the same result as an unknown name. The "chat-stop"
        // branch passes the short name without an extension, plus isDark and themed = false, so
        // that one key goes through the other resourceImage form.
        return when (shortName) {
            // begin keyset
            "add" -> add.sourceImage
            "arrow-left" -> arrowLeft.sourceImage
            "arrow-right" -> arrowRight.sourceImage
            "bell" -> bell.sourceImage
            "blog" -> blog.sourceImage
            "cpu" -> resourceImage(reader, "cpu.svg")
            "checkmark" -> checkmark.sourceImage
            "chevron-down" -> chevronDown.sourceImage
            "chevron-left" -> chevronLeft.sourceImage
            "chevron-right" -> chevronRight.sourceImage
            "close" -> close.sourceImage
            "collapse" -> collapse.sourceImage
            "connection-active" -> connectionActive.sourceImage
            "connection-hibernated" -> connectionHibernated.sourceImage
            "context.help" -> contextHelp.sourceImage
            "copy" -> copy.sourceImage
            "delete" -> delete.sourceImage
            "documentation" -> documentation.sourceImage
            "download" -> download.sourceImage
            "download-locally" -> downloadLocally.sourceImage
            "drag" -> drag.sourceImage
            "error" -> error.sourceImage
            "external.link" -> externalLink.sourceImage
            "eye" -> eye.sourceImage
            "eye.closed" -> eyeClosed.sourceImage
            "faq" -> faq.sourceImage
            "favorite" -> favorite.sourceImage
            "favorite.outlined" -> favoriteOutlined.sourceImage
            "feedback" -> feedback.sourceImage
            "folder" -> folder.sourceImage
            "gift" -> gift.sourceImage
            "global" -> global.sourceImage
            "hamburger" -> hamburger.sourceImage
            "home" -> home.sourceImage
            "home-folder" -> homeFolder.sourceImage
            "information" -> information.sourceImage
            "issue.tracker" -> issueTracker.sourceImage
            "keyboard" -> keyboard.sourceImage
            "link" -> link.sourceImage
            "list" -> null
            "local" -> local.sourceImage
            "lock" -> lock.sourceImage
            "memory" -> resourceImage(reader, "memory.svg")
            "more" -> more.sourceImage
            "new-chat" -> newChat.sourceImage
            "offline" -> offline.sourceImage
            "panel" -> panel.sourceImage
            "plugin" -> plugin.sourceImage
            "rename" -> rename.sourceImage
            "report" -> report.sourceImage
            "restart" -> restart.sourceImage
            "running" -> running.sourceImage
            "search" -> search.sourceImage
            "settings" -> settings.sourceImage
            "sidebar" -> sidebar.sourceImage
            "sidebar.collapsed" -> sidebarCollapsed.sourceImage
            "update" -> update.sourceImage
            "user-group" -> userGroup.sourceImage
            "user" -> user.sourceImage
            "vcs" -> vcs.sourceImage
            "wide-window" -> wideWindow.sourceImage
            "warning" -> warning.sourceImage
            "whats.new" -> whatsNew.sourceImage
            "chat-send" -> resourceImage(reader, "chat-send.svg")
            // themed image, resolved by name and dark mode
            "chat-stop" -> resourceImage(reader, shortName, isDark, themed = false)
            // end keyset
            else -> null
        }
    }
}
