/*
 * Defines the shared generic image keys as read-only properties of one singleton object, each
 * built once by imageKey from the object's class and a fixed name string. All the properties are
 * created together, in declaration order, when the object is first used, and later reads return
 * those same instances. The extension allKeys in GenericImageKeysKt lists every one of them, so
 * the two files must be changed together.
 */
package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Holds no mutable state: each property is a val set once while the object initializes.
 */
object GenericImageKeys {
    /**
     * Every key passes the same class reference, so keys differ only by their name string, and two
     * properties given one string would pass identical arguments to imageKey.
     */
    val Add: ImageKey = imageKey(GenericImageKeys::class, "add")
    val ArrowLeft: ImageKey = imageKey(GenericImageKeys::class, "arrow-left")
    val ArrowRight: ImageKey = imageKey(GenericImageKeys::class, "arrow-right")
    val Bell: ImageKey = imageKey(GenericImageKeys::class, "bell")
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
     * Name strings mix separators: this one uses a dot, as do external.link, eye.closed and
     * issue.tracker, while others use a hyphen, as in chevron-down. Each string is passed exactly
     * as written, so a rename must keep its exact form.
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
    val Faq: ImageKey = imageKey(GenericImageKeys::class, "faq")
    val Favorite: ImageKey = imageKey(GenericImageKeys::class, "favorite")
    val FavoriteOutlined: ImageKey = imageKey(GenericImageKeys::class, "favorite.outlined")
    val Feedback: ImageKey = imageKey(GenericImageKeys::class, "feedback")
    val Folder: ImageKey = imageKey(GenericImageKeys::class, "folder")
    val Gift: ImageKey = imageKey(GenericImageKeys::class, "gift")
    val Global: ImageKey = imageKey(GenericImageKeys::class, "global")
    val Hamburger: ImageKey = imageKey(GenericImageKeys::class, "hamburger")
    val Home: ImageKey = imageKey(GenericImageKeys::class, "home")
    val HomeFolder: ImageKey = imageKey(GenericImageKeys::class, "home-folder")
    val Information: ImageKey = imageKey(GenericImageKeys::class, "information")
    val IssueTracker: ImageKey = imageKey(GenericImageKeys::class, "issue.tracker")
    val Keyboard: ImageKey = imageKey(GenericImageKeys::class, "keyboard")
    val Link: ImageKey = imageKey(GenericImageKeys::class, "link")
    /**
     * Inside this object and inside allKeys, the bare name List used as a value refers to this
     * property, while List written as a type still means the collection type.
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
    val Report: ImageKey = imageKey(GenericImageKeys::class, "report")
    val Restart: ImageKey = imageKey(GenericImageKeys::class, "restart")
    val Running: ImageKey = imageKey(GenericImageKeys::class, "running")
    val Search: ImageKey = imageKey(GenericImageKeys::class, "search")
    val Settings: ImageKey = imageKey(GenericImageKeys::class, "settings")
    val Sidebar: ImageKey = imageKey(GenericImageKeys::class, "sidebar")
    val SidebarCollapsed: ImageKey = imageKey(GenericImageKeys::class, "sidebar.collapsed")
    val Update: ImageKey = imageKey(GenericImageKeys::class, "update")
    val User: ImageKey = imageKey(GenericImageKeys::class, "user")
    /**
     * User and UserGroup pass separate strings, user and user-group, so each is its own key
     * despite the shared prefix.
     */
    val UserGroup: ImageKey = imageKey(GenericImageKeys::class, "user-group")
    val Vcs: ImageKey = imageKey(GenericImageKeys::class, "vcs")
    val Warning: ImageKey = imageKey(GenericImageKeys::class, "warning")
    val WhatsNew: ImageKey = imageKey(GenericImageKeys::class, "whats.new")
    /**
     * This is the last entry, and allKeys ends with it too. The property order here matches that
     * list entry for entry, alphabetical by property name, so a new key belongs at the same sorted
     * spot in both places.
     */
    val WideWindow: ImageKey = imageKey(GenericImageKeys::class, "wide-window")
}
