/*
 * Declares a singleton object holding one image key per generic icon, each made by passing the
 * object's own class and a short name string to imageKey. Because it is a Kotlin object, all sixty
 * imageKey calls run together, in declaration order, the first time any of its members is read,
 * and every later read returns the same stored values. The extension allKeys in the companion file
 * gathers these properties into a list, so the two files have to be kept in step.
 */
package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Keys for generic images used throughout Toolbox.
 */
object GenericImageKeys {
  /**
   * Every entry follows this pattern: the owning class is always GenericImageKeys, so only the
   * string tells the keys apart. The property name is never passed along, so a property can be
   * renamed without changing the argument imageKey receives.
   */
  val Add = imageKey(GenericImageKeys::class, "add")
  val ArrowLeft = imageKey(GenericImageKeys::class, "arrow-left")
  val ArrowRight = imageKey(GenericImageKeys::class, "arrow-right")
  val Bell = imageKey(GenericImageKeys::class, "bell")
  val Blog = imageKey(GenericImageKeys::class, "blog")
  val ChatSend = imageKey(GenericImageKeys::class, "chat-send")
  val ChatStop = imageKey(GenericImageKeys::class, "chat-stop")
  val Checkmark = imageKey(GenericImageKeys::class, "checkmark")
  val ChevronDown = imageKey(GenericImageKeys::class, "chevron-down")
  val ChevronLeft = imageKey(GenericImageKeys::class, "chevron-left")
  val ChevronRight = imageKey(GenericImageKeys::class, "chevron-right")
  val Close = imageKey(GenericImageKeys::class, "close")
  val Collapse = imageKey(GenericImageKeys::class, "collapse")
  val ConnectionActive = imageKey(GenericImageKeys::class, "connection-active")
  val ConnectionHibernated = imageKey(GenericImageKeys::class, "connection-hibernated")
  /**
   * Name strings mix hyphens and dots as separators, for example context.help here against
   * chat-send above. Each string is passed exactly as written, so a new entry must copy the exact
   * spelling it needs rather than follow a single style.
   */
  val ContextHelp = imageKey(GenericImageKeys::class, "context.help")
  val Copy = imageKey(GenericImageKeys::class, "copy")
  val Cpu = imageKey(GenericImageKeys::class, "cpu")
  val Delete = imageKey(GenericImageKeys::class, "delete")
  val Documentation = imageKey(GenericImageKeys::class, "documentation")
  val Download = imageKey(GenericImageKeys::class, "download")
  val DownloadLocally = imageKey(GenericImageKeys::class, "download-locally")
  val Drag = imageKey(GenericImageKeys::class, "drag")
  val Error = imageKey(GenericImageKeys::class, "error")
  val ExternalLink = imageKey(GenericImageKeys::class, "external.link")
  val Eye = imageKey(GenericImageKeys::class, "eye")
  val EyeClosed = imageKey(GenericImageKeys::class, "eye.closed")
  val Favorite = imageKey(GenericImageKeys::class, "favorite")
  val FavoriteOutlined = imageKey(GenericImageKeys::class, "favorite.outlined")
  val Feedback = imageKey(GenericImageKeys::class, "feedback")
  val Folder = imageKey(GenericImageKeys::class, "folder")
  val Gift = imageKey(GenericImageKeys::class, "gift")
  val Global = imageKey(GenericImageKeys::class, "global")
  val Hamburger = imageKey(GenericImageKeys::class, "hamburger")
  val Home = imageKey(GenericImageKeys::class, "home")
  val Information = imageKey(GenericImageKeys::class, "information")
  val IssueTracker = imageKey(GenericImageKeys::class, "issue.tracker")
  val Link = imageKey(GenericImageKeys::class, "link")
  val List = imageKey(GenericImageKeys::class, "list")
  val Local = imageKey(GenericImageKeys::class, "local")
  val Lock = imageKey(GenericImageKeys::class, "lock")
  val Memory = imageKey(GenericImageKeys::class, "memory")
  val More = imageKey(GenericImageKeys::class, "more")
  val NewChat = imageKey(GenericImageKeys::class, "new-chat")
  val Offline = imageKey(GenericImageKeys::class, "offline")
  val Panel = imageKey(GenericImageKeys::class, "panel")
  val Plugin = imageKey(GenericImageKeys::class, "plugin")
  val Rename = imageKey(GenericImageKeys::class, "rename")
  val Restart = imageKey(GenericImageKeys::class, "restart")
  val Running = imageKey(GenericImageKeys::class, "running")
  val Search = imageKey(GenericImageKeys::class, "search")
  val Settings = imageKey(GenericImageKeys::class, "settings")
  val Sidebar = imageKey(GenericImageKeys::class, "sidebar")
  val SidebarCollapsed = imageKey(GenericImageKeys::class, "sidebar.collapsed")
  val Update = imageKey(GenericImageKeys::class, "update")
  val User = imageKey(GenericImageKeys::class, "user")
  val Vcs = imageKey(GenericImageKeys::class, "vcs")
  val Warning = imageKey(GenericImageKeys::class, "warning")
  val WhatsNew = imageKey(GenericImageKeys::class, "whats.new")
  /**
   * Keys declared here are not picked up by allKeys automatically, because that function lists
   * each property by hand. Any addition or removal here must be mirrored there, or its result will
   * no longer match this object.
   */
  val WideWindow = imageKey(GenericImageKeys::class, "wide-window")
}
