package de.lanrara.talk.ui

import de.lanrara.talk.data.Contact

class ContactContentTypeProvider(
    private val contentType: (Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    /**
     * Content type of the contact at index; index must be valid.
     */
    override fun invoke(index: Int): Any =
        contentType(items[index])
}
