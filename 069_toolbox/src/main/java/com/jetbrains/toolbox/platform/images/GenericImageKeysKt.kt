/*
 * Collects the GenericImageKeys properties into one list, in the same alphabetical order as they
 * are declared. JvmName fixes the Java-visible class name as GenericImageKeysKt instead of the
 * default name derived from this file's name.
 */
@file:JvmName("GenericImageKeysKt")

package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Builds a new list from all 58 keys on every call, written out by hand. Java callers pass
 * GenericImageKeys.INSTANCE as the receiver argument.
 */
fun GenericImageKeys.allKeys(): List<ImageKey> =
      listOf(
        Add, ArrowLeft, ArrowRight, Blog, ChatSend, ChatStop, Checkmark, ChevronDown, ChevronLeft,
        ChevronRight, Close, Collapse, ConnectionActive, ConnectionHibernated, ContextHelp, Copy,
        Cpu, Delete, Documentation, Download, DownloadLocally, Drag, Error, ExternalLink,
        Eye, EyeClosed, Favorite, FavoriteOutlined, Feedback, Folder, Gift, Global, Home,
        Information, IssueTracker, Link, List, Local, Lock, Memory, More, NewChat, Offline,
        Panel, Plugin, Rename, Restart, Running, Search, Settings, Sidebar, SidebarCollapsed,
        Update, User, Vcs, Warning, WhatsNew, WideWindow
    )
