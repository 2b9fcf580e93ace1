/*
 * Builds, on first read, one shared list of 31 vector icons taken from several imported
 * definitions, then hands back that same list on every later read. The first read fills the
 * private cache variable, and each read after that finds it set and skips building.
 */
package com.jetbrains.toolbox.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector
import icons.gateway.Add
import com.jetbrains.toolbox.platform.images.assets.vector.hamburger as burger
import com.jetbrains.toolbox.platform.images.assets.vector.checkmark
import com.jetbrains.toolbox.platform.images.assets.vector.chevronDown
import com.jetbrains.toolbox.platform.images.assets.vector.chevronRight
import com.jetbrains.toolbox.platform.images.assets.vector.close
import com.jetbrains.toolbox.platform.images.assets.vector.collapse
import com.jetbrains.toolbox.platform.images.assets.vector.connectionActive
import com.jetbrains.toolbox.platform.images.assets.vector.connectionHibernated
import com.jetbrains.toolbox.platform.images.assets.vector.cwm as Cwm
import com.jetbrains.toolbox.platform.images.assets.vector.download
import com.jetbrains.toolbox.platform.images.assets.vector.downloadLocally
import com.jetbrains.toolbox.platform.images.assets.vector.error
import com.jetbrains.toolbox.platform.images.assets.vector.expand
import com.jetbrains.toolbox.platform.images.assets.vector.fire
import com.jetbrains.toolbox.platform.images.assets.vector.folder
import com.jetbrains.toolbox.ui.icons.gateway.fullWindow
import com.jetbrains.toolbox.platform.images.assets.vector.local
import com.jetbrains.toolbox.platform.images.assets.vector.more
import com.jetbrains.toolbox.platform.images.assets.vector.offline
import com.jetbrains.toolbox.platform.images.assets.vector.plugin
import com.jetbrains.toolbox.platform.images.assets.vector.rename
import com.jetbrains.toolbox.platform.images.assets.vector.restart
import com.jetbrains.toolbox.platform.images.assets.vector.running
import com.jetbrains.toolbox.platform.images.assets.vector.search
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import icons.gateway.Ssh as ssh
import com.jetbrains.toolbox.platform.images.assets.vector.update
import com.jetbrains.toolbox.platform.images.assets.vector.vcs
import com.jetbrains.toolbox.platform.images.assets.vector.warning
import com.jetbrains.toolbox.platform.images.assets.vector.information

/**
 * The receiver is never used, so every receiver shares one cache and gets the same list instance.
 */
public val Gateway.AllIcons: List<ImageVector> get() {
    // The cache is a mutable top-level var, and Kotlin will not smart-cast such a property after a
    // null check, so the read needs the !! operator.
    if (__AllIcons != null) {
        return __AllIcons!!
    }
    // The entries keep the order written here, 31 in all. Three come in under import aliases
    // (burger, Cwm, ssh), so renaming one of those imports means changing its entry here as well.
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
 * Null means the list has not been built yet. Only the getter above assigns it.
 */
private var __AllIcons: List<ImageVector>? = null
