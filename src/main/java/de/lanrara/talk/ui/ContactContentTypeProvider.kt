package de.lanrara.talk.ui

import de.lanrara.talk.data.Contact

class ContactContentTypeProvider(
    private val contentType: (Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    /**
     * Content type of the contact at p1; p1 must index items.
     */
    override fun invoke(p1: Int): Any =
        contentType(items[p1])
}
