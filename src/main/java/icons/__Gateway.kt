/*
 * Exposes a list of vector icons as an extension property on Gateway. It gathers two icons from
 * icons.gateway and eighteen platform asset vectors imported under local aliases, builds the list
 * on first access, and then keeps returning it.
 */
package icons

import androidx.compose.ui.graphics.vector.ImageVector
import icons.gateway.Add
import com.jetbrains.toolbox.platform.images.assets.vector.hamburger as Burger
import com.jetbrains.toolbox.platform.images.assets.vector.chevronDown as ChevronDown
import com.jetbrains.toolbox.platform.images.assets.vector.chevronRight as ChevronRight
import com.jetbrains.toolbox.platform.images.assets.vector.collapse as Collapse
import com.jetbrains.toolbox.platform.images.assets.vector.connectionActive as ConnectionActive
import com.jetbrains.toolbox.platform.images.assets.vector.connectionError as ConnectionError
import com.jetbrains.toolbox.platform.images.assets.vector.connectionHibernated as ConnectionHibernated
import com.jetbrains.toolbox.platform.images.assets.vector.error as Error
import com.jetbrains.toolbox.platform.images.assets.vector.expand as Expand
import com.jetbrains.toolbox.platform.images.assets.vector.fire as Fire
import com.jetbrains.toolbox.platform.images.assets.vector.folder as Folder
import com.jetbrains.toolbox.platform.images.assets.vector.local as Local
import com.jetbrains.toolbox.platform.images.assets.vector.more as More
import com.jetbrains.toolbox.platform.images.assets.vector.plugin as Plugin
import com.jetbrains.toolbox.platform.images.assets.vector.rename as Rename
import com.jetbrains.toolbox.platform.images.assets.vector.running as Running
import com.jetbrains.toolbox.platform.images.assets.vector.search as Search
import com.jetbrains.toolbox.platform.images.assets.vector.settings as Settings
import icons.gateway.Ssh

/**
 * Built on the first read of AllIcons and reused afterwards. Each entry is itself a cached getter,
 * so building the list also builds every icon once.
 */
private var allIconsCache: List<ImageVector>? = null

/**
 * The getter never uses its receiver, so every Gateway value shares the one top-level cache and
 * gets the same list instance after the first read.
 */
val Gateway.AllIcons: List<ImageVector>
  get() {
    // The null check is the only thing that starts a build. Once the cache is assigned, later
    // reads skip straight to the return.
    if (allIconsCache == null) {
      // The list has 20 entries in the order written: Add first, then the aliased platform icons
      // sorted alphabetically by alias, and Ssh last.
      allIconsCache = listOf(
        Add,
        Burger,
        ChevronDown,
        ChevronRight,
        Collapse,
        ConnectionActive,
        ConnectionError,
        ConnectionHibernated,
        Error,
        Expand,
        Fire,
        Folder,
        Local,
        More,
        Plugin,
        Rename,
        Running,
        Search,
        Settings,
        Ssh,
      )
    }
    // Never null here, because the branch above assigns it whenever it was null.
    return allIconsCache!!
  }
