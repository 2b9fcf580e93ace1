@file:JvmName("CompatKt")

package androidx.compose.ui.graphics.vector

/**
 * Shared string table, created with two empty slots.
 */
private var XmlUtilExa: Array<String?>? = arrayOfNulls(2)

fun XmlUtilExa(ss: Array<String?>?) {
  XmlUtilExa = ss
}

fun XmlUtilExa(): Array<String?>? = XmlUtilExa
