/*
 * Holds helpers for the projects list: a check for whether a local project's repositories point at
 * given Space domains, an ordering step for remote projects, and the empty-list view. The empty
 * view reads the navigator, statistics manager and translator from composition locals, and its
 * link first logs a usage counter and then switches tabs.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import androidx.compose.material.LocalTextStyle
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

/**
 * Gathers the domains of Space-type repo providers (entries without a provider are dropped) and
 * returns true if any given domain appears exactly in that list; an empty spaceDomains list, or no
 * Space repos, gives false.
 */
fun LocalProject.isClonedFromSpace(spaceDomains: List<String>) = vcsInfo.mapNotNull { projectVcsInfo -> projectVcsInfo.repoProvider }
  .filter { repoProvider -> repoProvider.type == RepoType.Space }
  .map { it.domain }.let {
    spaceDomains.any { domain -> it.contains(domain) }
  }

private fun List<RemoteProject>.sortSpaceProjects(filter: String): List<RemoteProject> {
  // A non-empty filter keeps the order as given, so "ab" leaves search results as they came, while
  // "" falls through to the natural sort.
  if (filter.isNotEmpty()) return this // don't re-sort projects if we've displayed search results.
  return this.sorted()
}

@Composable
fun NoProjects(filter: String) {
  val navigator = LocalNavigator.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  // The bottom padding of one tab height moves the centred content up, clear of the tab bar.
  Column(
    Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(i18n.tr("No projects found"), style = MaterialTheme.typography.subtitle1)
    // The install hint shows only without a filter, since an empty search result does not mean
    // there are no projects.
    if (filter.isEmpty()) {
      Spacer(Modifier.height(1.unit))
      // Gives body2 as the default text style to TaggedText inside this block.
      CompositionLocalProvider(
          LocalTextStyle provides MaterialTheme.typography.body2
      ) {
        // The click logs the tab-switch counter before navigating to the Tools tab.
        TaggedText(i18n.tr("[link]Install or open an IDE[/link] to create your first project"), onClick = {
          statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.MOUSE)
          navigator.changeTab(Tab.Tools)
        })
      }
    }
  }
}
