/*
 * Supplies allKeys, which returns every key declared in GenericImageKeys as one list, in the same
 * order as the declarations. The JvmName annotation fixes the JVM class that holds this top-level
 * function, so Java code reaches it as a static method of GenericImageKeysKt that takes the object
 * instance as its argument.
 */
@file:JvmName("GenericImageKeysKt")

package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Builds a new list on each call by reading each property of GenericImageKeys directly, without
 * reflection. Reading the first property starts the object's initialization if it has not run yet.
 * The result holds sixty entries, one per declaration.
 */
fun GenericImageKeys.allKeys(): List<ImageKey> {
  return listOf(
    GenericImageKeys.Add,
    GenericImageKeys.ArrowLeft,
    GenericImageKeys.ArrowRight,
    GenericImageKeys.Bell,
    GenericImageKeys.Blog,
    GenericImageKeys.ChatSend,
    GenericImageKeys.ChatStop,
    GenericImageKeys.Checkmark,
    GenericImageKeys.ChevronDown,
    GenericImageKeys.ChevronLeft,
    GenericImageKeys.ChevronRight,
    GenericImageKeys.Close,
    GenericImageKeys.Collapse,
    GenericImageKeys.ConnectionActive,
    GenericImageKeys.ConnectionHibernated,
    GenericImageKeys.ContextHelp,
    GenericImageKeys.Copy,
    GenericImageKeys.Cpu,
    GenericImageKeys.Delete,
    GenericImageKeys.Documentation,
    GenericImageKeys.Download,
    GenericImageKeys.DownloadLocally,
    GenericImageKeys.Drag,
    GenericImageKeys.Error,
    GenericImageKeys.ExternalLink,
    GenericImageKeys.Eye,
    GenericImageKeys.EyeClosed,
    GenericImageKeys.Favorite,
    GenericImageKeys.FavoriteOutlined,
    GenericImageKeys.Feedback,
    GenericImageKeys.Folder,
    GenericImageKeys.Gift,
    GenericImageKeys.Global,
    GenericImageKeys.Hamburger,
    GenericImageKeys.Home,
    GenericImageKeys.Information,
    GenericImageKeys.IssueTracker,
    GenericImageKeys.Link,
    GenericImageKeys.List,
    GenericImageKeys.Local,
    GenericImageKeys.Lock,
    GenericImageKeys.Memory,
    GenericImageKeys.More,
    GenericImageKeys.NewChat,
    GenericImageKeys.Offline,
    GenericImageKeys.Panel,
    GenericImageKeys.Plugin,
    GenericImageKeys.Rename,
    GenericImageKeys.Restart,
    GenericImageKeys.Running,
    GenericImageKeys.Search,
    GenericImageKeys.Settings,
    GenericImageKeys.Sidebar,
    GenericImageKeys.SidebarCollapsed,
    GenericImageKeys.Update,
    GenericImageKeys.User,
    GenericImageKeys.Vcs,
    GenericImageKeys.Warning,
    GenericImageKeys.WhatsNew,
    GenericImageKeys.WideWindow,
  )
}
