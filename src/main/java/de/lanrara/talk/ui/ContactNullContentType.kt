/*
 * Returns null for any argument, so every item gets the same value.
 */
package de.lanrara.talk.ui

object ContactNullContentType : (Any?) -> Unit? {
    override fun invoke(item: Any?) =
        null
}
