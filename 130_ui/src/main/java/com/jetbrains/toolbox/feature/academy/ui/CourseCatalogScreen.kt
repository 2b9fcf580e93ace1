/*
 * Renders the course catalog page from the collected screen data. When the filtered course list
 * has items, it shows them in a grid with the title bar as the grid header. When the list is
 * empty, it shows the same title bar above a centered panel. Both paths build the header through
 * CoursesHeader, so the filter controls appear in both states. The empty panel's button resets the
 * stored catalog filter inside a database change.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.academy.ui.components.CatalogCourseCard
import com.jetbrains.toolbox.feature.academy.ui.components.CourseCatalogGrid
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilter
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.feature.academy.ui.data.collectCatalogScreenData
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.layout.components.FillSectionChrome
import com.jetbrains.toolbox.ui.layout.components.LocalFillSectionGridStyle
import com.jetbrains.toolbox.ui.layout.components.PageTitleBar
import com.jetbrains.toolbox.ui.layout.components.ProvideFillSectionColumnCount
import com.jetbrains.toolbox.ui.layout.spec.PageTitleBarSpec

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.layout.V
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun CourseCatalogScreen() {
    val catalogScreenData = collectCatalogScreenData()
    // Destructuring relies on the screen data's component order: first the courses that pass the
    // filter, then the active filter.
    val (visibleCourses, filter) = catalogScreenData

    // Returning early here means the grid is never composed with zero items, and the empty-state
    // layout is shown instead.
    if (visibleCourses.isEmpty()) {
        FillSectionChrome {
            ProvideFillSectionColumnCount {
                EmptyCourseCatalog(filter = filter)
            }
        }
        return
    }

    // The grid style is read once, outside the per-item lambda, and each card is given the style's
    // minimum card size as its width.
    val gridStyle = LocalFillSectionGridStyle.current
    CourseCatalogGrid(
        courses = visibleCourses,
        modifier = Modifier.fillMaxSize(),
        header = {
            CoursesHeader(filter = filter)
        },
    ) { course ->
        CatalogCourseCard(
            course = course,
            cardWidth = gridStyle.minCardSize,
        )
    }
}

@Composable
private fun CoursesHeader(
    filter: CatalogFilter,
) {
    // Keyed on the filter, so HeaderFilters is rebuilt only when a filter that is not equal to the
    // previous one arrives, and recompositions with the same filter reuse it.
    val headerFilters = remember(filter) {
        HeaderFilters(filter = filter)
    }
    PageTitleBar(
        spec = PageTitleBarSpec(
            title =
                trl("Courses"),
            filters = headerFilters,
        ),
    )
}

@Composable
private fun EmptyCourseCatalog(
    filter: CatalogFilter,
) {
    val gridStyle = LocalFillSectionGridStyle.current
    // The header and the panel are stacked using the fill-section grid style's spacing and content
    // padding.
    VerticalZebra(
        spacing = gridStyle.spacing,
        modifier = Modifier
            .padding(gridStyle.contentPadding)
            .fillMaxSize(),
    ) {
        CoursesHeader(filter = filter)
        NoCoursesPanel()
    }
}

@Composable
private fun NoCoursesPanel() {
    val i18n = LocalI18n.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                key = AcademyImageKeys.Filter,
                size = 8.unit,
            )
            V.Spacer(2.unit)
            // A fixed 30-unit width makes longer translations wrap, and each wrapped line stays
            // centered.
            Text(
                text = i18n.tr("We don't have any courses that match these filters"),
                modifier = Modifier.width(30.unit),
                color = CrystalPalette.General.secondaryText.current,
                textAlign = TextAlign.Center,
            )
            V.Spacer(1.5.unit)
            // The onClick lambda is remembered with no keys, so the same ChangeScope block reaches
            // changeDatabase on every recomposition. Clicking it calls CatalogFilterEntity.reset
            // within that scope.
            Button(
                text = i18n.tr("Reset filters"),
                onClick = changeDatabase(remember<ChangeScope.() -> Unit> { { CatalogFilterEntity.reset() } }),
            )
        }
    }
}
