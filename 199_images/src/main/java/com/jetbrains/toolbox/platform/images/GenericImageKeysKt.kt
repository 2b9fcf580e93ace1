/*
 * Collects every key declared on GenericImageKeys into one list, so callers can go through the
 * whole icon set without naming each property. The JvmName annotation fixes the Java class name,
 * where allKeys appears as a static method that takes the object instance.
 */
@file:JvmName("GenericImageKeysKt")

package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Returns all generic image keys, in declaration order.
 */
fun GenericImageKeys.allKeys(): List<ImageKey> {
    // Each call builds a new list holding the object's own key instances in alphabetical order. A
    // key added to the object appears here only if it is also listed.
    return listOf(
        Add,
        ArrowLeft,
        ArrowRight,
        Bell,
        Blog,
        ChatSend,
        ChatStop,
        Checkmark,
        ChevronDown,
        ChevronLeft,
        ChevronRight,
        Close,
        Collapse,
        ConnectionActive,
        ConnectionHibernated,
        ContextHelp,
        Copy,
        Cpu,
        Delete,
        Documentation,
        Download,
        DownloadLocally,
        Drag,
        Error,
        ExternalLink,
        Eye,
        EyeClosed,
        Faq,
        Favorite,
        FavoriteOutlined,
        Feedback,
        Folder,
        Gift,
        Global,
        Hamburger,
        Home,
        HomeFolder,
        Information,
        IssueTracker,
        Keyboard,
        Link,
        List,
        Local,
        Lock,
        Memory,
        More,
        NewChat,
        Offline,
        Panel,
        Plugin,
        Rename,
        Report,
        Restart,
        Running,
        Search,
        Settings,
        Sidebar,
        SidebarCollapsed,
        Update,
        User,
        UserGroup,
        Vcs,
        Warning,
        WhatsNew,
        WideWindow,
    )
}
