package de.lanrara.talk.ui

// Default content type: no type for any item.
private object NullItemMapper : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
