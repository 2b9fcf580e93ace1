package com.jetbrains.toolbox.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.ui.icons.gateway.Add
import com.jetbrains.toolbox.ui.icons.gateway.burger
import com.jetbrains.toolbox.ui.icons.gateway.checkmark
import com.jetbrains.toolbox.ui.icons.gateway.chevronDown
import com.jetbrains.toolbox.ui.icons.gateway.chevronRight
import com.jetbrains.toolbox.ui.icons.gateway.close
import com.jetbrains.toolbox.ui.icons.gateway.collapse
import com.jetbrains.toolbox.ui.icons.gateway.connectionActive
import com.jetbrains.toolbox.ui.icons.gateway.connectionHibernated
import com.jetbrains.toolbox.ui.icons.gateway.Cwm
import com.jetbrains.toolbox.ui.icons.gateway.download
import com.jetbrains.toolbox.ui.icons.gateway.downloadLocally
import com.jetbrains.toolbox.ui.icons.gateway.error
import com.jetbrains.toolbox.ui.icons.gateway.expand
import com.jetbrains.toolbox.ui.icons.gateway.fire
import com.jetbrains.toolbox.ui.icons.gateway.folder
import com.jetbrains.toolbox.ui.icons.gateway.fullWindow
import com.jetbrains.toolbox.ui.icons.gateway.local
import com.jetbrains.toolbox.ui.icons.gateway.more
import com.jetbrains.toolbox.ui.icons.gateway.offline
import com.jetbrains.toolbox.ui.icons.gateway.plugin
import com.jetbrains.toolbox.ui.icons.gateway.rename
import com.jetbrains.toolbox.ui.icons.gateway.restart
import com.jetbrains.toolbox.ui.icons.gateway.running
import com.jetbrains.toolbox.ui.icons.gateway.search
import com.jetbrains.toolbox.ui.icons.gateway.settings
import com.jetbrains.toolbox.ui.icons.gateway.ssh
import com.jetbrains.toolbox.ui.icons.gateway.update
import com.jetbrains.toolbox.ui.icons.gateway.vcs
import com.jetbrains.toolbox.ui.icons.gateway.warning
import icons.com.jetbrains.toolbox.ui.icons.gateway.information

/**
 * Every Gateway icon, in case-insensitive name order, so Cwm sits between connectionHibernated and
 * download. The list is built on first access, and later calls return that same instance.
 */
public val Gateway.AllIcons: List<ImageVector> get() {
    if (__AllIcons != null) {
        return __AllIcons!!
    }
    // Reading each icon property here runs that icon's own lazy getter, so the first call builds
    // every vector in the set.
    __AllIcons = listOf(
        Add,
        burger,
        checkmark,
        chevronDown,
        chevronRight,
        close,
        collapse,
        connectionActive,
        connectionHibernated,
        Cwm,
        download,
        downloadLocally,
        error,
        expand,
        fire,
        folder,
        fullWindow,
        information,
        local,
        more,
        offline,
        plugin,
        rename,
        restart,
        running,
        search,
        settings,
        ssh,
        update,
        vcs,
        warning
    )
    return __AllIcons!!
}
/**
 * Null until the getter first runs. It is file-private, so only that getter assigns it.
 */
private var __AllIcons: List<ImageVector>? = null
