package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState

import de.lanrara.talk.data.Contact

/**
 * Invoking only stores the contact in removeState. Whatever reads that state does the removal.
 */
class ContactRemoveAction constructor(
  contact: Contact,
  removeState: MutableState<Contact?>,
) : () -> Unit {

  private val contact: Contact = contact


  private val removeState: MutableState<Contact?> = removeState

  override fun invoke() {
    removeState.value = contact
  }

}
