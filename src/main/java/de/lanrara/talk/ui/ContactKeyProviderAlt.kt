package de.lanrara.talk.ui

import de.lanrara.talk.data.Contact

class ContactKeyProviderAlt(
    private val key: (Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    /**
     * Key for the contact at index. Lazy list keys must be unique per item.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
