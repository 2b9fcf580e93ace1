/*
 * Holds a context-to-text template plus a reply transform, identity by default.
 */
package ai.grazie.code.indexing.provider

class Prompt<T : Any>(val processAnswer: String.() -> String = { this }, private val templateFn: (T) -> String) {
    fun resolve(context: T): String = templateFn(context)
}
