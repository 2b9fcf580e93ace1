/*
 * Two kinds of entity source; EntityId uses DEFAULT when none is given.
 */
package ai.grazie.code.indexing.model.index

enum class EntitySourceType {
    DEFAULT,
    EXTERNAL
}
