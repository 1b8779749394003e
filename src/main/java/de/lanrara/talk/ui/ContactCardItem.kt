package de.lanrara.talk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Contact

class ContactCardItem(
    private val items: List<Contact>,
    private val run: (Any?) -> Unit,
    private val api: Api,
    private val onOpenRoom: () -> Unit
) {
    @Composable
    operator fun invoke(it: LazyItemScope, i: Int) {
        // i must be a valid index into items. The card is coloured from the current theme's
        // surfaceVariant.
        val c = items[i]
        // The content gets onOpenRoom, so the card itself can trigger it.
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant), content = ContactCardContent(run, api, c, onOpenRoom))
    }
}
