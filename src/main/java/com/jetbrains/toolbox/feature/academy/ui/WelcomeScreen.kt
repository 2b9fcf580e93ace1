/*
 * Builds the learn screen's welcome page from the stored course and catalog data. It sorts every
 * course by weight, splits the courses into not started, in progress and completed by looking up
 * each course's project, and then picks one of two layouts. When nothing is started or completed,
 * it shows an illustrated header over the recommendations. Otherwise a header with a tab row
 * switches between the user's own courses and the recommendations. The recommendations are a tag
 * panel and one carousel per catalog collection; their buttons and chips write catalog filter
 * state through changeDatabase before navigating to the catalog screen, and every layout is
 * wrapped in ScrollablePage.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feature.academy.entity.CatalogCollectionEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectEntity
import com.jetbrains.toolbox.feature.academy.entity.isCompleted
import com.jetbrains.toolbox.feature.academy.ui.components.Carousel
import com.jetbrains.toolbox.feature.academy.ui.components.CourseCard
import com.jetbrains.toolbox.feature.academy.ui.components.LocalCourseCardStyle
import com.jetbrains.toolbox.feature.academy.ui.components.ProvideCarouselMaxItemShowingCount
import com.jetbrains.toolbox.feature.academy.ui.components.TagsFlowRow
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.feature.academy.ui.data.LanguageTag
import com.jetbrains.toolbox.feature.academy.ui.data.SubjectTag
import com.jetbrains.toolbox.feature.academy.ui.data.Tag
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.page.components.LocalPageGridStyle
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.CenteredBox
import com.jetbrains.toolbox.ui.page.components.PageChromeDefaults
import com.jetbrains.toolbox.ui.page.components.PageContentStack
import com.jetbrains.toolbox.ui.page.components.PageGrid
import com.jetbrains.toolbox.ui.page.components.PageOuterIsland
import com.jetbrains.toolbox.ui.page.models.PageIconSize

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.layout.LocalVerticalScrollableContentRect
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.primaryContentColor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * This one size is used as the horizontal inset of the header, the course rows and the tag panel,
 * and as the page's top and bottom padding, so all of them line up.
 */
private val WelcomeScreenPaddingSize = 3.unit
private val WelcomeScreenContentGap = 3.unit
/**
 * Only the horizontal sides are set, because the page's vertical padding comes from
 * WelcomeScreenVerticalPaddings on the scrolling column.
 */
internal val WelcomeScreenHeaderPaddings = PaddingValues(
    start = WelcomeScreenPaddingSize,
    top = 0.unit,
    end = WelcomeScreenPaddingSize,
    bottom = 0.unit
)
private val WelcomeScreenVerticalPaddings = PaddingValues(
    start = 0.unit,
    top = WelcomeScreenPaddingSize,
    end = 0.unit,
    bottom = WelcomeScreenPaddingSize
)
/**
 * The same size both decides whether the illustration fits beside the title and sizes the image
 * itself, so the two stay consistent.
 */
internal val IllustrationSize = DpSize(32.5.unit, 14.unit)
private val IllustrationSpacing = 2.unit

@Composable
fun WelcomeScreen() {
    // Sorting happens before grouping, and groupBy keeps encounter order within each group, so
    // every progress group stays ordered by descending weight.
    val courses = CourseEntity.all().sortedByDescending { it.courseData.weight }
    // Kotlin destructuring is positional, so these names bind by the order of CoursesByProgress's
    // components, not by their names.
    val (notStartedCourses, inProgressCourses, completedCourses) = groupCoursesByProgress(courses)

    // Because of this early return, the selected-tab state below exists only while the tabbed
    // layout is composed.
    if (inProgressCourses.isEmpty() && completedCourses.isEmpty()) {
        NoStartedCoursesScreen(courses)
        return
    }

    // The tab list is built in enum order, so an index from the tab row maps back through
    // tabs[index].id; valueOf throws if a tab model's id is not exactly its constant's name.
    val tabs = WelcomeScreenTab.entries.map { it.tabModel }
    var selectedTabId by remember { mutableStateOf(WelcomeScreenTab.MY_COURSES) }

    val i18n = LocalI18n.current
    Page {
        ScrollablePage(
            contentPadding = WelcomeScreenVerticalPaddings,
            contentSpacing = WelcomeScreenContentGap,
            header = {
                // The page kit's tabbed header is not built: its logo, title and actions row above the tab row.
                SpacedColumn(spacing = 2.unit, modifier = Modifier.padding(WelcomeScreenHeaderPaddings)) {
                    SpacedRow(spacing = 1.5.unit, verticalAlignment = Alignment.CenterVertically) {
                        Image(image = AcademyImageKeys.Academy.uiImage, modifier = Modifier.size(PageIconSize.Logo48.dp))
                        // weight(1f) lets the title take the leftover width, which pushes the
                        // button to the row's end.
                        Text("JetBrains Academy".trl().localize(i18n), style = MaterialTheme.typography.h2, modifier = Modifier.weight(1f))
                        OpenCourseCatalogButton("Explore courses".trl())
                    }
                    TabSwitchTabRow(
                        items = tabs.map { TabSwitchItemTitleImpl(it.title.localize(i18n)) {} },
                        selectedTabIndex = WelcomeScreenTab.entries.indexOf(selectedTabId),
                        onSwitch = { index, _ -> selectedTabId = WelcomeScreenTab.valueOf(tabs[index].id) },
                        edgePadding = 0.unit,
                    )
                }
            }
        ) {
            when (selectedTabId) {
                WelcomeScreenTab.MY_COURSES -> {
                    // Both sections share this modifier, so they get the same horizontal inset and
                    // full width.
                    val rowModifier = Modifier
                        .padding(horizontal = WelcomeScreenPaddingSize)
                        .fillMaxWidth()

                    // Each section appears only when it has courses; past the early return, at
                    // least one of the two does.
                    if (inProgressCourses.isNotEmpty()) {
                        InProgressCourses(inProgressCourses, modifier = rowModifier)
                    }
                    if (completedCourses.isNotEmpty()) {
                        CompletedCourses(completedCourses, modifier = rowModifier)
                    }
                }
                // Only not-started courses feed the recommendations, so a course already begun or
                // finished never shows in a collection carousel.
                WelcomeScreenTab.RECOMMENDED -> RecommendedCoursesTab(notStartedCourses)
            }
        }
    }
}

@Composable
private fun NoStartedCoursesScreen(courses: List<CourseEntity>) {
    Page {
        ScrollablePage(
            contentPadding = WelcomeScreenVerticalPaddings,
            contentSpacing = WelcomeScreenContentGap,
            header = {
                WelcomeScreenIllustrationHeader(Modifier.padding(WelcomeScreenHeaderPaddings))
            },
        ) {
            // All courses are passed here; on this path none has a project, so this list equals
            // the not-started group.
            RecommendedCoursesTab(courses)
        }
    }
}

@Composable
private fun InProgressCourses(courses: List<CourseEntity>, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // Worked example: with a minItemWidth of 100 and a spacing of 10, each of the two columns is
    // at least (300 + 10) / 2 = 155 dp wide.
    val minWidth = (LocalPageGridStyle.current.minItemWidth * 3 + LocalPageGridStyle.current.spacing) / 2
    CompositionLocalProvider(
        LocalCourseCardStyle provides LocalCourseCardStyle.current.copy(16.25.unit)
    ) {
        SpacedColumn(
            spacing = 1.5.unit,
            modifier = modifier.fillMaxWidth()
        ) {
            SecondaryText(text = i18n.tr("In progress ({{size}})", "size" to "${courses.size}"))
            PageGrid(
                columns = 2,
                minColumnWidth = minWidth
            ) {
                courses.forEach { data ->
                    CourseCard(
                        course = data,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun CompletedCourses(courses: List<CourseEntity>, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // The section starts expanded, and the flag lives only in this composition, so it is not kept
    // anywhere else.
    var isExpanded by remember { mutableStateOf(true) }

    CompositionLocalProvider(
        LocalCourseCardStyle provides LocalCourseCardStyle.current.copy(15.5.unit)
    ) {
        CollapsibleColumn(
            titleContent = {
                Text(text = i18n.tr("Completed ({{size}})", "size" to "${courses.size}"))
            },
            accessibleContent = i18n.tr("Completed courses list"),
            expanded = isExpanded,
            onHeaderClick = { isExpanded = !isExpanded },
            modifier = modifier.fillMaxWidth(),
        ) {
            // Completed cards use three columns against two for in-progress cards, with no minimum
            // column width given.
            PageGrid(columns = 3) {
                courses.forEach { data ->
                    CourseCard(
                        course = data,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun RecommendedCoursesTab(courses: List<CourseEntity>) {
    // Two siblings are emitted with no wrapper, so they become separate children of the caller's
    // layout.
    TagsPanel()
    Collections(courses)
}

@Composable
internal fun OpenCourseCatalogButton(
    title: LocalizableString,
    primary: Boolean = false
) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    // One database change resets the catalog filter and then navigates, so the catalog opens after
    // the reset.
    val openCourseCatalog = changeDatabase {
        CatalogFilterEntity.reset(this)
        navigator.navigate(CourseCatalogScreen)
    }
    Button(
        onClick = openCourseCatalog,
        primary = primary
    ) {
        Text(title.localize(i18n))
        HSpacer(0.75.unit)
        // A primary button takes the primary content colour for its arrow; otherwise the palette's
        // primary icon colour is used.
        val iconTint = if (primary) primaryContentColor else CrystalPalette.General.primaryIcon.current
        Icon(
            key = GenericImageKeys.ArrowRight,
            tint = iconTint,
            modifier = Modifier.offset(y = 1.dp)
        )
    }
}

@Composable
internal fun WelcomeScreenIllustrationHeader(modifier: Modifier = Modifier) {
    // SubcomposeLayout is used because whether the illustration is composed at all depends on
    // measuring the title first.
    SubcomposeLayout(modifier.fillMaxWidth()) { constraints ->
        val spacingPx = IllustrationSpacing.roundToPx()
        val illustrationWidthPx = IllustrationSize.width.roundToPx()

        val titleMeasurable = subcompose("title") { CourseTitleHeader() }.first()
        // The max intrinsic width is the title's width when nothing wraps, which is what must fit
        // beside the illustration.
        val titleMaxWidthPx = titleMeasurable.maxIntrinsicWidth(Int.MAX_VALUE)
        // The illustration is shown only when it fits next to the title at its full width
        val hasIllustration = titleMaxWidthPx + spacingPx + illustrationWidthPx <= constraints.maxWidth
        val illustrationPlaceable = if (hasIllustration) {
            // Empty Constraints() leave the image unbounded, so it measures at its own fixed
            // IllustrationSize.
            subcompose("illustration") { Image(image = AcademyImageKeys.Illustration.uiImage, modifier = Modifier.size(IllustrationSize)) }.first().measure(Constraints())
        } else {
            null
        }
        // Worked example: with a max width of 800 px, spacing of 16 px and an illustration of 260
        // px, the title gets 524 px; without the illustration it gets the full 800 px. The
        // coercion keeps the result from going negative.
        val titleWidth = illustrationPlaceable?.let { illustration ->
            (constraints.maxWidth - spacingPx - illustration.width).coerceAtLeast(0)
        } ?: constraints.maxWidth
        // The header is as tall as the taller of the title, wrapped at its given width, and the
        // illustration.
        val headerHeight = maxOf(
            titleMeasurable.maxIntrinsicHeight(titleWidth),
            illustrationPlaceable?.height ?: 0
        )
        // Fixed constraints make the title fill exactly its slot, so its column stretches to the
        // header height.
        val titlePlaceable = titleMeasurable.measure(
            Constraints.fixed(width = titleWidth, height = headerHeight)
        )

        layout(width = constraints.maxWidth, height = headerHeight) {
            titlePlaceable.place(x = 0, y = 0)
            // The illustration sits right after the spacing; titleWidth + spacing + its width
            // equals the max width, so it ends at the right edge.
            illustrationPlaceable?.place(x = titleWidth + spacingPx, y = 0)
        }
    }
}

@Composable
internal fun CourseTitleHeader(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    Column(
        modifier = modifier
    ) {
        VSpacer(1.5.unit)
        SpacedRow(spacing = 1.5.unit) {
            Icon(
                key = AcademyImageKeys.Academy,
                size = 6.unit,
                containerSize = 6.unit
            )
            SpacedColumn(0.75.unit) {
                Text(
                    text = i18n.tr("JetBrains Academy"),
                    style = MaterialTheme.typography.h2
                )
                val textColor = CrystalPalette.General.secondaryText.current
                Text(
                    text = i18n.tr("Jumpstart your career with essential developer skills"),
                    color = textColor
                )
            }
        }
        VSpacer(2.unit)
        OpenCourseCatalogButton(
            title = "Explore courses".trl(),
            primary = true
        )
    }
}

@Composable
private fun TagsPanel(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = WelcomeScreenPaddingSize)
) {
    // Subject tags come before language tags in the chip row.
    val tags = SubjectTag.entries + LanguageTag.entries
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    SpacedColumn(
        spacing = 1.5.unit,
        modifier = modifier
    ) {
        Text(
            text = i18n.tr("Featured language and subjects"),
            modifier = Modifier.padding(contentPadding),
            color = CrystalPalette.General.secondaryText.current
        )
        // The typed changeDatabase gives a callback that receives the clicked tag, stores it as
        // the catalog filter, and then navigates, all in one change.
        val onClick = changeDatabase<Tag> { tag ->
            CatalogFilterEntity.setTag(this, tag)
            navigator.navigate(CourseCatalogScreen)
        }
        TagsFlowRow(
            tags = tags,
            horizontalGap = 0.75.unit,
            verticalGap = 1.unit,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(),
            padding = contentPadding,
            onChipClick = onClick,
        ) { tag ->
            Text(text = tag.value)
        }
        // The built tags row takes no trailing slot: the explore button follows it.
        Box(Modifier.padding(contentPadding)) { OpenCourseCatalogButton("Explore courses".trl()) }
    }
}

@Composable
private fun Collections(
    courses: List<CourseEntity>,
) {
    ProvideCarouselMaxItemShowingCount {
        SpacedColumn(
            spacing = WelcomeScreenContentGap
        ) {
            // Collections are shown in the order set by the comparator, not in their stored order.
            CatalogCollectionEntity.all().sortedWith(CatalogCollectionIdComparator())
                .forEach { collection ->
                    val (name, slugs) = collection.catalogCollectionData
                    // The filter keeps the order of the incoming courses, which is descending
                    // weight, rather than the slug order.
                    val collectionCourses = courses.filter { it.externalId in slugs }

                    // A collection with no matching course is skipped, so no empty carousel with
                    // only a title is shown.
                    if (collectionCourses.isEmpty())
                        return@forEach

                    CourseCarousel(collectionCourses, name)
                }
        }
    }
}

@Composable
private fun CourseCarousel(courses: List<CourseEntity>, title: String) {
    // The carousel asks for cards by index and passes its own modifier, which the card must use to
    // get the size the carousel sets.
    Carousel(courses.size, title) { index, modifier ->
        CourseCard(
            course = courses[index],
            modifier = modifier,
        )
    }
}

// Group keys: 0 - not started, 1 - in progress, 2 - completed
private fun groupCoursesByProgress(courses: List<CourseEntity>): CoursesByProgress {
    // A course with no project counts as not started; one with a project counts as completed or in
    // progress, depending on the project data.
    val coursesGroupedByProgress = courses.groupBy { course ->
        val courseProject = CourseProjectEntity.courseProject(course.externalId)
        when {
            courseProject == null -> 0
            courseProject.courseProjectData.isCompleted -> 2
            else -> 1
        }
    }

    // groupBy leaves out keys that have no courses, so orEmpty turns a missing group into an empty
    // list.
    return CoursesByProgress(
        notStartedCourses = coursesGroupedByProgress[0].orEmpty(),
        inProgressCourses = coursesGroupedByProgress[1].orEmpty(),
        completedCourses = coursesGroupedByProgress[2].orEmpty()
    )
}

/** The learn screen's root: the welcome screen. */
@Composable
internal fun LearnRoot() {
    WelcomeScreen()
}

/**
 * A scrolling page as the page kit lays one out: [header] above [content] in one island, centred at the kit's content
 * width; with [fillMaxHeight] the content is at least as tall as the viewport.
 */
@Composable
internal fun ScrollablePage(
    contentPadding: PaddingValues = PageChromeDefaults.contentPadding,
    contentSpacing: Dp = PageChromeDefaults.contentGap,
    fillMaxHeight: Boolean = false,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    PageOuterIsland {
        CenteredBox(contentPadding) { padding ->
            ScrollableColumn(modifier = Modifier.fillMaxSize(), contentPadding = padding) {
                // The rect is the visible area of the scrolling column, so its height is the
                // viewport height.
                val rect = LocalVerticalScrollableContentRect.current
                // Worked example: a viewport from 0 to 900 px at density 2 gives a minimum of 450
                // dp; without fillMaxHeight there is no minimum.
                val minHeight = if (fillMaxHeight) with(LocalDensity.current) { (rect.bottom - rect.top).toDp() } else 0.unit
                PageContentStack(modifier = Modifier.heightIn(min = minHeight), gap = contentSpacing) {
                    // The header is the first child of the same stack as the content, so it
                    // scrolls with the content and is spaced from it by the same gap.
                    header()
                    content()
                }
            }
        }
    }
}
