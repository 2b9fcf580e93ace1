package icons

import androidx.compose.ui.graphics.vector.ImageVector
import icons.gateway.Add
import icons.gateway.Burger
import icons.gateway.ChevronDown
import icons.gateway.ChevronRight
import icons.gateway.Collapse
import icons.gateway.ConnectionActive
import icons.gateway.ConnectionError
import icons.gateway.ConnectionHibernated
import icons.gateway.Error
import icons.gateway.Expand
import icons.gateway.Fire
import icons.gateway.Folder
import icons.gateway.Local
import icons.gateway.More
import icons.gateway.Plugin
import icons.gateway.Rename
import icons.gateway.Running
import icons.gateway.Search
import icons.gateway.Settings
import icons.gateway.Ssh

/**
 * Built on the first read of AllIcons and reused afterwards. Each entry is itself a cached getter,
 * so building the list also builds every icon once.
 */
private var allIconsCache: List<ImageVector>? = null

val Gateway.AllIcons: List<ImageVector>
  get() {
    if (allIconsCache == null) {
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
