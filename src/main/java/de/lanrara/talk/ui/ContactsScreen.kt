/*
 * Renders the contacts screen as one lazy list: a card to find a person by exact email address, a
 * hint with a switch-on button while the own profile is not discoverable, and then incoming
 * requests, accepted contacts and outgoing requests, each filtered by status from
 * AppState.contacts. The lists and the own profile are collected from AppState flows, so the
 * screen recomposes when they change. Every server call goes through the runner from
 * rememberRunner. Search input and result live in remembered local state. A confirm dialog opens
 * whenever the shared removal state holds a contact, and that state object is handed to
 * AcceptedItem.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import de.lanrara.talk.R
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Contact
import de.lanrara.talk.data.Found
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.ContactsHeader
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.EmailFieldLabel
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.EnableLabel
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.IncomingHeader
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.NoContactsText
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.OutgoingHeader
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.RemoveCancelLabel
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.RemoveLabel

@Composable
fun ContactsScreen(onOpenRoom: () -> Unit) {
    val contacts by AppState.contacts.collectAsState()
    val me by AppState.me.collectAsState()
    val api = AppState.api
    val runner = rememberRunner()
    // The three search values move together: editing clears found and searched, and a finished
    // search sets found and then searched, so a result only shows for the address that was
    // searched.
    var email by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<Found?>(null) }
    var searched by remember { mutableStateOf(false) }
    // Kept as a State object rather than only a delegate, so the same holder can be passed to
    // AcceptedItem while toRemove below reads and writes it.
    val toRemoveState = remember { mutableStateOf<Contact?>(null) }
    var toRemove by toRemoveState

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Kontakt hinzufügen
        item {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionTitle("Kontakt hinzuf\u00fcgen")
                    Text(
                        "Gib die genaue E-Mail-Adresse ein. Gefunden wird nur, wer \u201eAuffindbar\u201c eingeschaltet hat.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any edit resets searched and found, which hides the result or the
                        // "Niemand gefunden" text of the previous address.
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it; searched = false; found = null },
                            modifier = Modifier.weight(1f),
                            label = { EmailFieldLabel() },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                if (email.isNotBlank()) search(runner, api, { email }, { found = it }, { searched = true })
                            }),
                            singleLine = true,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Does the same as the keyboard's search action, so both paths skip blank
                        // input and share one search call.
                        RoundIcon(R.drawable.ic_search, "Suchen", {
                            if (email.isNotBlank()) search(runner, api, { email }, { found = it }, { searched = true })
                        })
                    }
                    if (searched) {
                        // Copied into a local val because found is a delegated var and cannot be
                        // smart-cast to non-null.
                        val f = found
                        if (f == null) {
                            Text(
                                "Niemand gefunden. Vielleicht ist die Person (noch) nicht auffindbar.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(f.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                                // Accepted and outgoing only show a label. Any other status, such
                                // as incoming, gets a button labelled Annehmen for incoming and
                                // Anfragen otherwise, and the callback replaces found with the
                                // reply from requestContact.
                                when (f.status) {
                                    "accepted" -> Text("schon Kontakt", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    "outgoing" -> Text("Anfrage gesendet", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    else -> Button(onClick = {
                                        runner { requestContact(api, f) { found = it } }
                                    }) { Text(if (f.status == "incoming") "Annehmen" else "Anfragen") }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Nicht-auffindbar-Hinweis
        if (me?.discoverable == false) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Du bist nicht auffindbar. Andere k\u00f6nnen dich nur hinzuf\u00fcgen, wenn du es einschaltest.",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = { runner { enableDiscoverable(api) } }) {
                            EnableLabel()
                        }
                    }
                }
            }
        }

        val incoming = contacts.filter { it.status == "incoming" }
        if (incoming.isNotEmpty()) {
            item { IncomingHeader() }
            // The "in" and "out" prefixes keep these keys apart from accepted keys, which are bare
            // ids, since LazyColumn keys must be unique across the whole list.
            items(incoming.size, key = { "in" + incoming[it].id }) {
                IncomingItem(incoming, it, runner, api, onOpenRoom)
            }
        }

        val accepted = contacts.filter { it.status == "accepted" }
        // The header is always shown, and the placeholder text takes the place of rows when no
        // contact is accepted; contacts with any status other than the three filtered ones appear
        // in no section.
        item { ContactsHeader() }
        if (accepted.isEmpty()) {
            item { NoContactsText() }
        }
        items(accepted.size, key = { accepted[it].id }) {
            AcceptedItem(accepted, it, toRemoveState)
        }

        val outgoing = contacts.filter { it.status == "outgoing" }
        if (outgoing.isNotEmpty()) {
            item { OutgoingHeader() }
            items(outgoing.size, key = { "out" + outgoing[it].id }) {
                OutgoingItem(outgoing, it, runner, api)
            }
        }
    }

    // Shown only while toRemove holds a contact, and it is rebuilt for whichever contact that is.
    toRemove?.let { c ->
        IconDialog(
            title = "${c.name} entfernen?",
            text = "Gemeinsame R\u00e4ume bleiben bestehen. Ihr k\u00f6nnt euch danach nicht mehr in neue R\u00e4ume einladen.",
        ) {
            DialogButton(onClick = { toRemove = null }) {
                RemoveCancelLabel()
            }
            // toRemove is cleared only through removeContact's onDone, after the server call
            // returns, so if api.removeContact throws, onDone is never reached and the dialog
            // stays open.
            DialogPrimary(onClick = { runner { removeContact(api, c) { toRemove = null } } }) {
                RemoveLabel()
            }
        }
    }
}

/**
 * Found is set before onDone flips searched, so the "Niemand gefunden" text never shows ahead of a
 * real result. If api.search throws, onDone is skipped and searched stays false. The query is read
 * inside the runner block, so it uses the address current when the block runs. It is trimmed, and
 * callers check isNotBlank first, so it is never empty.
 * A result that arrives after the address was edited is dropped.
 */
private fun search(runner: (suspend () -> Unit) -> Unit, api: Api, query: () -> String, onFound: (Found?) -> Unit, onDone: () -> Unit) {
    runner { val q = query(); val f = api.search(q.trim()); if (query() == q) { onFound(f); onDone() } }
}

/** Removes the contact on the server, then closes the dialog through onDone and reloads the lists. */
private suspend fun removeContact(api: Api, contact: Contact, onDone: () -> Unit) {
    api.removeContact(contact.id)
    // Called before refresh, so the dialog closes without waiting for the lists to reload.
    onDone()
    // Reloading AppState updates the contacts flow collected by ContactsScreen, which takes the
    // removed contact out of the accepted list.
    AppState.refresh()
}
