package de.lanrara.talk.ui

import de.lanrara.talk.data.Contact

class ContactKeyProviderAlt(
    private val key: (Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    /**
     * Key for the contact at p1. Lazy list keys must be unique per item.
     */
    override fun invoke(p1: Int): Any =
        key(items[p1])
}
