/*
 * Finds the cheapest chain of patches that turns an installed build into a requested remote build,
 * separately for each application type. The outer class makes one OptimalPatches for each distinct
 * application type among the local items. Each OptimalPatches runs a search from its valid
 * installed builds at construction and remembers, for each build it reaches, the patch that
 * reaches it. select walks those links back from the requested build and keeps the chain only if
 * its size is small enough compared with the full package.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem

import java.util.LinkedHashMap

class ApplicationPackagePatchesGraph(localItems: List<LocalFeedItem>, patches: List<RemotePatchItem>) {
  private val myApplicationTypeToPatches = LinkedHashMap<ApplicationType, OptimalPatches>()

  init {
    val applicationTypes = mutableSetOf<ApplicationType>()
    localItems.forEach {
      val appType = it.applicationType
      if (!applicationTypes.contains(appType)) {
        applicationTypes.add(appType)
        myApplicationTypeToPatches[appType] = OptimalPatches(appType, localItems, patches)
      }
    }
  }

  fun select(item: RemoteFeedItem): InstallPatchSequence? {
    return myApplicationTypeToPatches[item.applicationType]?.selectBestUpdate(item)
  }

  private class OptimalPatches(applicationType: ApplicationType, localItems: List<LocalFeedItem>, _patches: List<RemotePatchItem>) {
    private val myBuild_to_local = LinkedHashMap<BuildNumber, LocalFeedItem>()
    /**
     * Maps each reached build to the patch on its cheapest route, so the routes can be followed
     * backwards.
     */
    private val myBuildTo_to_buildFrom = LinkedHashMap<BuildNumber, RemotePatchItem>()

    init {
      val patches = mutableListOf<RemotePatchItem>()

      localItems.forEach {
        if (applicationType == it.applicationType && ApplicationPackagePatcher.isValidBaseItem(it)) {
          myBuild_to_local[it.build] = it;
        }
      }

      // With no valid installed base no patches are gathered, so every later lookup returns null.
      if (myBuild_to_local.isEmpty())
        return

      _patches.forEach {
        if (applicationType == it.applicationType && ApplicationPackagePatcher.isValidPatchItem(it)) {
          patches.add(it)
        }
      }

      // Shortest-path search by download size, starting from every installed build
      val prev = myBuildTo_to_buildFrom
      val dist = LinkedHashMap<BuildNumber, Long>()
      for (it in myBuild_to_local.values) {
        dist[it.build] = 0L
      }

      // Each round takes out one patch, so the loop ends after at most one round per matching
      // patch.
      while (true) {
        val item = removeMin(dist, patches) ?: break

        val alt = dist[item.buildFrom]!! + (item.size)
        val to = item.buildTo
        // An equal or cheaper known route is kept, so on a tie the first route found stays.
        if (dist.containsKey(to) && dist[to]!! <= alt)
          continue

        dist[to] = alt
        prev[to] = item
      }
    }

    private fun removeMin(dist: Map<BuildNumber, Long>, patches: MutableList<RemotePatchItem>): RemotePatchItem? {
      var best_it: RemotePatchItem? = null
      var best_sz: Long = 0

      for (it in patches) {
        // Patches whose source build is not yet reached are skipped until a later round reaches
        // it.
        val pDist = dist[it.buildFrom] ?: continue
        val sz = pDist + (it.size)

        if (best_it == null || sz < best_sz) {
          best_sz = sz
          best_it = it
        }
      }

      if (best_it == null)
        return null

      patches.remove(best_it)
      return best_it
    }

    fun selectBestUpdate(item: RemoteFeedItem): InstallPatchSequence? {
      val patch = findPatches(item);

      // Each patch in the chain must save a further 25% of the full package size to be worth it
      if ((patch != null) && patch.getDownloadSize() < item.getPackage().size * (1.0 - 0.25 * patch.patches.size))
        return patch
      return null
    }

    private fun findPatches(item: RemoteFeedItem): InstallPatchSequence? {
      val patch = mutableListOf<RemotePatchItem>()

      var toBuild = item.build;
      while (true) {
        val pLocal = myBuild_to_local[toBuild]
        if (pLocal != null) {
          return InstallPatchSequence(pLocal, patch)
        }

        val patchIt = myBuildTo_to_buildFrom[toBuild]
        if (patchIt == null)
          return null
        // Prepending keeps the list ordered from the installed build to the requested one.
        patch.add(0, patchIt)

        toBuild = patchIt.buildFrom
      }
    }
  }
}
