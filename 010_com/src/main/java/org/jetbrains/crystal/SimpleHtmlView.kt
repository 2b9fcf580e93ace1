/*
 * Renders a small subset of HTML as Compose UI. SimpleHtmlView parses the fragment with Jsoup and
 * stamps every anchor with an id and a hover colour. Container then splits children into runs of
 * block and inline nodes, mapping block tags to elements or nested containers. Content flattens
 * each inline run into one AnnotatedString through processNodes and draws it with BasicText.
 * Hovering stores the link id under the pointer, which rebuilds the string with that link
 * recoloured; images load asynchronously into a state map of inline content keyed by url.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Colors
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.theme.monospaceFontFamily as monospaceFont
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.skia.Image
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Supplies the loader Content uses to fetch image bytes; it falls back to
 * DefaultExternalResourceLoader unless a caller provides another through CompositionLocalProvider.
 */
val LocalExternalResourceLoader: ProvidableCompositionLocal<ExternalResourceLoader> =
    compositionLocalOf<ExternalResourceLoader> { DefaultExternalResourceLoader }

/**
 * Matches each run of spaces, tabs, carriage returns and newlines so a run collapses to a single
 * space.
 */
private val whitespaces = Regex("[ \\t\\r\\n]+")

/**
 * Parses html as a body fragment, tags every anchor so hover and colour can be resolved later,
 * then renders the body's children as a column.
 */
@Composable
fun SimpleHtmlView(html: String, modifier: Modifier = Modifier) = Column(modifier) {
    val body = Jsoup.parseBodyFragment(html).body()
    // The hover colour is stored on the element as the decimal ARGB int, which processNodes turns
    // back into a Color with toInt.
    val linkHoverColor = LINK_HOVER_COLOR.current.toArgb()
        .toString()
    // Ids are numbered from 1 in document order, so each anchor in this fragment gets a distinct
    // data-id for hover matching.
    var linkId = 0
    body.getElementsByTag("a")
        .forEach {
            it.attr("data-hover-color", linkHoverColor)
            it.attr("data-id", (++linkId).toString())
        }
    Container(body.childNodes())
}

/**
 * Lays out nodes vertically: consecutive inline nodes share one text block, and each block element
 * is dispatched by tag name.
 */
@Composable
private fun ColumnScope.Container(
    nodes: List<Node>,
    modifier: Modifier = Modifier,
    bodyTextStyle: TextStyle = MaterialTheme.typography.body1,
) {
    val monospaceTextStyle = MaterialTheme.typography.body1.copy(fontFamily = monospaceFont)
    Column(modifier) {
        // For example, [text, p, em, text] becomes an inline group of the text, a block group of
        // the p, and an inline group of the em and the trailing text.
        groupInlineElements(nodes).forEach { group ->
            when {
                // A block group only holds nodes whose isBlock is true, and that requires an
                // Element.
                group.isBlock -> group.nodes.forEach { node ->
                    when (node) {
                        is TextNode -> Content(listOf(node), bodyTextStyle)
                        is Element -> when (node.tagName()) {
                            "p" -> Elements.Paragraph(node.childNodes(), bodyTextStyle)
                            "h1" -> Elements.Header(1, node.childNodes(), MaterialTheme.typography.h1)
                            "h2" -> Elements.Header(2, node.childNodes(), MaterialTheme.typography.h2)
                            "h3" -> Elements.Header(3, node.childNodes(), MaterialTheme.typography.h3)
                            "h4" -> Elements.Header(4, node.childNodes(), MaterialTheme.typography.h4)
                            "h5" -> Elements.Header(5, node.childNodes(), MaterialTheme.typography.h5)
                            "h6" -> Elements.Header(6, node.childNodes(), MaterialTheme.typography.h6)
                            "li" -> Elements.Li(node.childNodes(), bodyTextStyle)
                            "ol", "ul" -> Container(
                                node.childNodes(),
                                Modifier.padding(vertical = 0.5.unit)
                            )

                            "div" -> Container(node.childNodes())
                            "img" -> Elements.Img(node)
                            "pre" -> Content(node.childNodes(), monospaceTextStyle, replaceWhitespace = false)
                            "code" -> Content(node.childNodes(), monospaceTextStyle)
                            "span" -> Content(node.childNodes(), bodyTextStyle)

                            else -> if (node.isBlock()) {
                                // Unknown block tags are treated like a div and their children are
                                // laid out recursively.
                                Container(node.childNodes())
                            } else {
                                // Unknown inline elements in a block group are drawn on their own
                                // with the body style.
                                Content(listOf(node), bodyTextStyle)
                            }
                        }
                    }
                }

                else -> Content(
                    nodes = group.nodes,
                    style = bodyTextStyle
                )
            }
        }
    }
}

/**
 * Text and other non-element nodes count as inline.
 */
private val Node.isBlock: Boolean
    get() = (this as? Element)?.isBlock() ?: false

/**
 * Groups adjacent nodes that share the same block or inline kind, keeping document order; an empty
 * input yields an empty list.
 */
private fun groupInlineElements(nodes: List<Node>): MutableList<NodeGroup> {
    // Each step removes the last group, then puts it back, so the accumulator always ends with the
    // group the next node is compared against.
    return nodes.fold(mutableListOf<NodeGroup>()) { acc, node ->
        when (val group = acc.removeLastOrNull()) {
            // The first node starts the first group.
            null -> acc.add(NodeGroup(node.isBlock, mutableListOf(node)))
            else -> when (group.isBlock == node.isBlock) {
                // The kind changed, so the previous group is restored and a new one is opened.
                false -> {
                    acc.add(group)
                    acc.add(NodeGroup(node.isBlock, mutableListOf(node)))
                }

                // Same kind, so the node is appended and the group is put back as the last entry.
                true -> {
                    group.nodes.add(node)
                    acc.add(group)
                }
            }
        }
        acc
    }
}

/**
 * The external-link icon used as inline content after each link, with a small leading gap.
 */
@Composable
private fun ExternalIconContent() = Row(Modifier.padding(top = 1.dp)) {
    Spacer(Modifier.width(0.25.unit))
    ExternalLinkIcon(null)
}

/**
 * Builds one AnnotatedString from inline nodes and draws it, opening links on tap and recolouring
 * the link under the pointer.
 */
@Composable
private fun Content(
    nodes: List<Node>,
    style: TextStyle,
    modifier: Modifier = Modifier,
    replaceWhitespace: Boolean = true
) {
    // An empty list or a lone whitespace-only text node produces no composable at all, so blank
    // runs between blocks add no space.
    if (nodes.isEmpty()) return
    if (nodes.size == 1) {
        val node = nodes.first()
        if (node is TextNode && node.text().isBlank()) return
    }

    val density = LocalDensity.current
    val resourceLoader = LocalExternalResourceLoader.current
    // The window width in pixels is passed down to cap inline image widths.
    val appWindowWidth = LocalApplicationWindow.current.size.width.toInt()
    val scope = rememberCoroutineScope()
    // The link icon box is 2sp taller than body1 and 2sp wider again; for a 16sp body1 that is
    // 18sp high and 20sp wide.
    val inlineHeight = (MaterialTheme.typography.body1.fontSize.value + 2f).sp
    val inlineWidth = (inlineHeight.value + 2f).sp
    val inlineAlignment = PlaceholderVerticalAlign.Center
    val contentColor = LocalContentColor.current
    val textStyle = MaterialTheme.typography.body1
    // Remembered without keys, so the icon entries keep the sizes and style from the first
    // composition; loaded images are added to this same map by loadInlineImage.
    val inlineContent = remember {
        mutableStateMapOf(
            "external-link" to InlineTextContent(
                placeholder = Placeholder(inlineWidth, inlineHeight, inlineAlignment),
                children = {
                    CompositionLocalProvider(
                        LocalContentColor provides MaterialTheme.colors.secondary,
                        LocalTextStyle provides textStyle,
                        content = { ExternalIconContent() })
                }
            ),

            "external-link-hovered" to InlineTextContent(
                placeholder = Placeholder(inlineWidth, inlineHeight, inlineAlignment),
                children = {
                    CompositionLocalProvider(
                        LocalContentColor provides LINK_HOVER_COLOR.current,
                        LocalTextStyle provides textStyle,
                        content = { ExternalIconContent() })
                }
            )
        )
    }
    // Holds the data-id of the hovered link, or null; changing it recomposes, which rebuilds the
    // string so that link takes the hover colour and hovered icon.
    var hoveredLinkId by remember { mutableStateOf<String?>(null) }
    var cursor by remember { mutableStateOf(PointerIcon.Default) }
    // Rebuilt on every composition so it reflects the current hover state and any images added to
    // inlineContent since.
    val annotated = buildAnnotatedString {
        processNodes(
            nodes = nodes,
            typography = MaterialTheme.typography,
            colors = MaterialTheme.colors,
            appWindowWidth = appWindowWidth,
            hoveredLinkId = hoveredLinkId,
            replaceWhitespace = replaceWhitespace,
            addInlineImage = { url: String, appWindowWidth: Int, width: Int?, height: Int? ->
                loadInlineImage(
                    inlineContent = inlineContent,
                    scope = scope,
                    resourceLoader = resourceLoader,
                    density = density,
                    url = url,
                    appWindowWidth = appWindowWidth,
                    width = width,
                    height = height
                )
            },
        )
    }

    val uriHandler = LocalUriHandler.current
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    BasicText(
        text = annotated,
        modifier = modifier
            .pointerHoverIcon(cursor)
            .pointerInput(annotated) {
                // Keyed on annotated, so the tap handler restarts with the latest string; taps
                // before the first layout do nothing because textLayoutResult is still null.
                detectTapGestures(
                    onTap = { position ->
                        textLayoutResult?.let { layoutResult ->
                            getAnnotationAtOffset(annotated, layoutResult, position)?.let { annotation ->
                                uriHandler.openUri(annotation.item)
                            }
                        }
                    }
                )
            }
            .hoverable(
                onExit = { hoveredLinkId = null },
                onMove = { position ->
                    val linkId = textLayoutResult?.let {
                        // The linkId tag is looked up rather than link, because hover state is
                        // tracked per anchor while the url may repeat.
                        getAnnotationAtOffset(annotated, it, position, "linkId")
                    }
                    when (linkId) {
                        null -> {
                            hoveredLinkId = null
                            cursor = PointerIcon.Default
                        }

                        else -> {
                            hoveredLinkId = linkId.item
                            cursor = PointerIcon.Hand
                        }
                    }
                }),
        style = style.copy(color = contentColor),
        onTextLayout = { textLayoutResult = it },
        inlineContent = inlineContent,
    )
}

/**
 * Returns the first annotation with the given tag that covers the character nearest to position,
 * or null.
 */
private fun getAnnotationAtOffset(
    annotatedString: AnnotatedString,
    layoutResult: TextLayoutResult,
    position: Offset,
    tag: String = "link"
): AnnotatedString.Range<String>? {
    // The position is mapped to the nearest character offset, so a point just past a link's end
    // can still resolve to that link.
    val offset = layoutResult.getOffsetForPosition(position)
    return annotatedString
        .getStringAnnotations(start = offset, end = offset)
        .firstOrNull { it.tag == tag }
}

/**
 * Appends nodes to the builder, adding bold, italic, monospace and link styles and annotations,
 * and inline content ids for link icons and images.
 */
private fun AnnotatedString.Builder.processNodes(
    nodes: List<Node>,
    typography: Typography,
    colors: Colors,
    appWindowWidth: Int,
    addInlineImage: (url: String, appWindowWidth: Int, width: Int?, height: Int?) -> String,
    hoveredLinkId: String? = null,
    replaceWhitespace: Boolean = true
) {
    var prevNode: Node? = null
    // Collapses whitespace and trims the leading side when a space would be doubled: at the start
    // of this call, after a text node ending in a space, or after a br; for "Hello " followed by "
    // world" the second becomes "world".
    fun whiteSpace(node: TextNode): String {
        val text = node.text()
        val replace = text.replace(whitespaces, " ")
        // prevNode is local to each call, so text at the start of a nested element is trimmed too:
        // "a <b> bold</b>" yields "a " and a bold "bold".
        return when (prevNode) {
            null -> replace.trimStart()
            else -> when (prevNode?.let { it as? TextNode }
                ?.text()?.endsWith(' ') ?: false) {
                true -> replace.trimStart()
                false -> if ((prevNode as? Element)?.tagName() == "br") {
                    replace.trimStart()
                } else {
                    replace
                }
            }
        }
    }
    // Nested elements recurse with the same arguments, so styles pushed by outer elements stay
    // active over their children.
    nodes.forEach { node ->
        when (node) {
            is TextNode -> {
                // When replaceWhitespace is false, as for pre, the raw text is kept including
                // newlines and indentation.
                val text = if (replaceWhitespace) whiteSpace(node) else node.wholeText
                // Empty text is skipped but still becomes prevNode below.
                if (text.isNotEmpty()) append(text)
            }
            is Element -> when (node.tagName()) {
                "strong", "b" -> {
                    pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    processNodes(
                        node.childNodes(),
                        typography,
                        colors,
                        appWindowWidth,
                        addInlineImage = addInlineImage,
                        hoveredLinkId = hoveredLinkId,
                        replaceWhitespace = replaceWhitespace
                    )
                    pop()
                }

                "a" -> {
                    // data-id and data-hover-color are the attributes set by SimpleHtmlView.
                    val url = node.attr("href")
                    val linkId = node.attr("data-id")
                    val isHoveredLink = linkId == hoveredLinkId
                    val hoverColor = node.attr("data-hover-color")
                    // Only the hovered link parses the stored colour; all others use the theme's
                    // secondary colour.
                    val spanColor = when (isHoveredLink) {
                        true -> Color(hoverColor.toInt())
                        else -> colors.secondary
                    }
                    pushStyle(SpanStyle(color = spanColor))
                    // Two annotations cover the same range: link carries the url opened on tap,
                    // linkId carries the id matched on hover.
                    pushStringAnnotation("link", url)
                    pushStringAnnotation("linkId", linkId)
                    processNodes(
                        node.childNodes(),
                        typography,
                        colors,
                        appWindowWidth,
                        addInlineImage = addInlineImage,
                        hoveredLinkId = hoveredLinkId,
                        replaceWhitespace = replaceWhitespace
                    )
                    // The icon is appended inside the link's style and annotations, so tapping or
                    // hovering the icon acts on the link as well.
                    appendInlineContent(
                        id = when (isHoveredLink) {
                            true -> "external-link-hovered"
                            else -> "external-link"
                        }
                    )
                    // Three pops undo the style and the two annotations pushed above; a missing
                    // pop would let them leak over following text.
                    pop()
                    pop()
                    pop()
                }

                "br" -> append("\n")
                "img" -> {
                    // Returns the url as the inline content id once the image is loaded, or
                    // "loader" while it is still pending.
                    val id = addInlineImage(
                        node.attr("src"),
                        appWindowWidth,
                        node.attr("width").toIntOrNull(),
                        node.attr("height").toIntOrNull()
                    )
                    // The alt text, or "image" when absent, is the replacement text placed in the
                    // string for the inline content.
                    val alt = node.attr("alt").ifEmpty { "image" }
                    appendInlineContent(id, alt)
                }

                "code" -> {
                    pushStyle(SpanStyle(fontFamily = monospaceFont))
                    processNodes(
                        node.childNodes(),
                        typography,
                        colors,
                        appWindowWidth,
                        addInlineImage = addInlineImage,
                        hoveredLinkId = hoveredLinkId,
                        replaceWhitespace = replaceWhitespace
                    )
                    pop()
                }

                "i", "em" -> {
                    pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    processNodes(
                        node.childNodes(),
                        typography,
                        colors,
                        appWindowWidth,
                        addInlineImage = addInlineImage,
                        hoveredLinkId = hoveredLinkId,
                        replaceWhitespace = replaceWhitespace
                    )
                    pop()
                }

                else -> processNodes(
                    node.childNodes(),
                    typography,
                    colors,
                    appWindowWidth,
                    addInlineImage = addInlineImage,
                    hoveredLinkId = hoveredLinkId,
                    replaceWhitespace = replaceWhitespace
                )
            }
        }
        // Every node becomes prevNode, including elements and text that appended nothing, which
        // drives the trimming in whiteSpace.
        prevNode = node
    }
}

/**
 * Returns the inline content id for an image url; if the url is not yet in the map it starts a
 * load and returns "loader" until the entry exists.
 */
private fun loadInlineImage(
    inlineContent: SnapshotStateMap<String, InlineTextContent>,
    scope: CoroutineScope,
    resourceLoader: ExternalResourceLoader,
    density: Density,
    url: String,
    appWindowWidth: Int,
    width: Int?,
    height: Int?
): String {
    // Entries are keyed by url, so the same image appearing twice shares one placeholder.
    if (inlineContent.contains(url)) return url

    // The entry is written only when loading finishes; the write to the snapshot map recomposes
    // Content, and the next build then finds the url.
    scope.launch {
        val (bytes, image) = try {
            val loaded = resourceLoader.load(url)
            loaded to Image.makeFromEncoded(loaded)
        } catch (e: Exception) {
            // A failed load or decode leaves no entry, so the image keeps showing as "loader".
            return@launch
        }
        val aspectRatio = image.width.toFloat() / image.height

        // Width comes from the width attribute, else from the height attribute times the aspect
        // ratio, else from the image's own width; an 800x400 image with height=100 gets width 200.
        val imageWidth = width
            ?: retFun@{ height?.let { return@retFun (it * aspectRatio).toInt() }; image.width }
            .invoke()
        // For an 800x400 image with no size attributes in a 600px window, the width of 800 is
        // capped at 552 dp.
        val imageWidthCorrected = imageWidth
            // margin so the image does not overflow off the window
            .coerceAtMost(appWindowWidth - 48)
            .dp

        // Height follows from the capped width and the image's aspect ratio, so 552 dp wide
        // becomes 276 dp high in that example.
        val imageHeight = (imageWidthCorrected.value / aspectRatio).dp

        // Placeholders are measured in sp, so the dp sizes are converted with the current density.
        val inlineHeight = with(density) { imageHeight.toSp() }
        val inlineWidth = with(density) { imageWidthCorrected.toSp() }

        val inlineAlignment = PlaceholderVerticalAlign.TextCenter
        inlineContent[url] = InlineTextContent(
            placeholder = Placeholder(inlineWidth, inlineHeight, inlineAlignment),
            children = {
                InlineImage(
                    url = url,
                    density = density,
                    image = image,
                    imageWidth = imageWidthCorrected,
                    imageHeight = imageHeight,
                    imageBytes = bytes
                )
            }
        )
    }
    // placeholder id until the image has been loaded
    return "loader"
}
