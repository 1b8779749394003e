/*
 * Calling an instance writes its contact into removeState; it fits wherever a no-argument callback
 * is expected.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState

import de.lanrara.talk.data.Contact

class ContactRemoveAction(
    private val contact: Contact,
    private val removeState: MutableState<Contact?>,
) : () -> Unit {
    override fun invoke() {
        removeState.value = contact
    }
}
