/*
 * Holds one shared ImageKey per generic icon, each made by calling imageKey with the
 * GenericImageKeys class and a fixed name string. Because this is a Kotlin object, all of these
 * keys are created together the first time any member is touched, and the same instances are
 * returned afterwards. The allKeys extension in the companion file gathers them into a list, so
 * the two files have to be kept in step.
 */
package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Singleton with no behaviour of its own. Its only members are the read-only keys below, and each
 * one passes this same class as the first argument to imageKey, so the keys share one owner and
 * differ only by their name string.
 */
object GenericImageKeys {
    /**
     * The property name and the string are written separately for each entry. Renaming the Kotlin
     * property leaves the string passed to imageKey unchanged, and editing the string leaves the
     * property unchanged.
     */
    val Add: ImageKey = imageKey(GenericImageKeys::class, "add")
    val ArrowLeft: ImageKey = imageKey(GenericImageKeys::class, "arrow-left")
    val ArrowRight: ImageKey = imageKey(GenericImageKeys::class, "arrow-right")
    val Blog: ImageKey = imageKey(GenericImageKeys::class, "blog")
    val ChatSend: ImageKey = imageKey(GenericImageKeys::class, "chat-send")
    val ChatStop: ImageKey = imageKey(GenericImageKeys::class, "chat-stop")
    val Checkmark: ImageKey = imageKey(GenericImageKeys::class, "checkmark")
    val ChevronDown: ImageKey = imageKey(GenericImageKeys::class, "chevron-down")
    val ChevronLeft: ImageKey = imageKey(GenericImageKeys::class, "chevron-left")
    val ChevronRight: ImageKey = imageKey(GenericImageKeys::class, "chevron-right")
    val Close: ImageKey = imageKey(GenericImageKeys::class, "close")
    val Collapse: ImageKey = imageKey(GenericImageKeys::class, "collapse")
    val ConnectionActive: ImageKey = imageKey(GenericImageKeys::class, "connection-active")
    val ConnectionHibernated: ImageKey = imageKey(GenericImageKeys::class, "connection-hibernated")
    /**
     * Separators in the names are not uniform: this one and several others use a dot, while many
     * use a hyphen. Each string goes to imageKey exactly as written, so copy the spelling when
     * adding or renaming an entry instead of normalising it.
     */
    val ContextHelp: ImageKey = imageKey(GenericImageKeys::class, "context.help")
    val Copy: ImageKey = imageKey(GenericImageKeys::class, "copy")
    val Cpu: ImageKey = imageKey(GenericImageKeys::class, "cpu")
    val Delete: ImageKey = imageKey(GenericImageKeys::class, "delete")
    val Documentation: ImageKey = imageKey(GenericImageKeys::class, "documentation")
    val Download: ImageKey = imageKey(GenericImageKeys::class, "download")
    val DownloadLocally: ImageKey = imageKey(GenericImageKeys::class, "download-locally")
    val Drag: ImageKey = imageKey(GenericImageKeys::class, "drag")
    val Error: ImageKey = imageKey(GenericImageKeys::class, "error")
    val ExternalLink: ImageKey = imageKey(GenericImageKeys::class, "external.link")
    val Eye: ImageKey = imageKey(GenericImageKeys::class, "eye")
    val EyeClosed: ImageKey = imageKey(GenericImageKeys::class, "eye.closed")
    val Favorite: ImageKey = imageKey(GenericImageKeys::class, "favorite")
    val FavoriteOutlined: ImageKey = imageKey(GenericImageKeys::class, "favorite.outlined")
    val Feedback: ImageKey = imageKey(GenericImageKeys::class, "feedback")
    val Folder: ImageKey = imageKey(GenericImageKeys::class, "folder")
    val Gift: ImageKey = imageKey(GenericImageKeys::class, "gift")
    val Global: ImageKey = imageKey(GenericImageKeys::class, "global")
    val Home: ImageKey = imageKey(GenericImageKeys::class, "home")
    val Information: ImageKey = imageKey(GenericImageKeys::class, "information")
    val IssueTracker: ImageKey = imageKey(GenericImageKeys::class, "issue.tracker")
    val Link: ImageKey = imageKey(GenericImageKeys::class, "link")
    /**
     * Named List. Inside allKeys, the bare name in expression position resolves to this property
     * through the receiver, not to the collection type.
     */
    val List: ImageKey = imageKey(GenericImageKeys::class, "list")
    val Local: ImageKey = imageKey(GenericImageKeys::class, "local")
    val Lock: ImageKey = imageKey(GenericImageKeys::class, "lock")
    val Memory: ImageKey = imageKey(GenericImageKeys::class, "memory")
    val More: ImageKey = imageKey(GenericImageKeys::class, "more")
    val NewChat: ImageKey = imageKey(GenericImageKeys::class, "new-chat")
    val Offline: ImageKey = imageKey(GenericImageKeys::class, "offline")
    val Panel: ImageKey = imageKey(GenericImageKeys::class, "panel")
    val Plugin: ImageKey = imageKey(GenericImageKeys::class, "plugin")
    val Rename: ImageKey = imageKey(GenericImageKeys::class, "rename")
    val Restart: ImageKey = imageKey(GenericImageKeys::class, "restart")
    val Running: ImageKey = imageKey(GenericImageKeys::class, "running")
    val Search: ImageKey = imageKey(GenericImageKeys::class, "search")
    val Settings: ImageKey = imageKey(GenericImageKeys::class, "settings")
    val Sidebar: ImageKey = imageKey(GenericImageKeys::class, "sidebar")
    val SidebarCollapsed: ImageKey = imageKey(GenericImageKeys::class, "sidebar.collapsed")
    val Update: ImageKey = imageKey(GenericImageKeys::class, "update")
    val User: ImageKey = imageKey(GenericImageKeys::class, "user")
    val Vcs: ImageKey = imageKey(GenericImageKeys::class, "vcs")
    val Warning: ImageKey = imageKey(GenericImageKeys::class, "warning")
    val WhatsNew: ImageKey = imageKey(GenericImageKeys::class, "whats.new")
    /**
     * Last entry. Any key added to this object must also be added by hand to allKeys in
     * GenericImageKeysKt.kt, or that list will leave it out.
     */
    val WideWindow: ImageKey = imageKey(GenericImageKeys::class, "wide-window")
}
