package de.lanrara.talk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.lanrara.talk.data.Contact

class ContactCardRemoveItem(
    private val items: List<Contact>,
    private val remove: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(it: LazyItemScope, i: Int) {
        val c = items[i]
        // Every card built here shares one remove state, not one per contact.
        Card(content = ContactCardRemoveContent(c, remove))
    }
}
