/*
 * Shows the user's rooms from AppState in two lists, invited and joined, and opens dialogs for
 * creating, inviting into, sharing and renaming rooms, plus a yes/no confirmation. Each dialog is
 * shown while its remembered holder is true or non-null, and it closes by setting that holder
 * back. The joined-room items get the holders so their own controls can open these dialogs.
 * Actions that must wait go through the runner from rememberRunner. activate selects a room and
 * starts TalkService only when there is no connection and microphone permission is granted.
 */
package de.lanrara.talk.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Conn
import de.lanrara.talk.data.Contact
import de.lanrara.talk.data.Room
import de.lanrara.talk.data.TalkUi
import de.lanrara.talk.talk.TalkService
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.CancelLabel
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.ConfirmCancelLabel
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.InvitedRoomsHeader
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.JoinedRoomsEmptyHint
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.JoinedRoomsHeader
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.NameFieldLabel
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.NewRoomIcon
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.OkLabel
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.RoomNameLabel
import de.lanrara.talk.ui.ComposableSingletonsRoomsScreen.YesLabel

@Composable
fun RoomsScreen(onOpen: () -> Unit) {
    val rooms by AppState.rooms.collectAsState()
    val contacts by AppState.contacts.collectAsState()
    // These four are kept as State objects rather than delegated values, because JoinedRoomItem
    // and activate take State parameters and read the current value themselves.
    val selected = AppState.selectedRoom.collectAsState()
    val me = AppState.me.collectAsState()
    val talk = AppState.talk.collectAsState()
    val paused = AppState.paused.collectAsState()
    val ctx = LocalContext.current
    val api = AppState.api
    val run = rememberRunner()

    // Welcher Dialog gerade offen ist.
    var newRoomOpen by remember { mutableStateOf(false) }
    // Null means the dialog is closed. Each holder is handed to JoinedRoomItem, which opens a
    // dialog by storing the room it belongs to.
    val inviteRoom = remember { mutableStateOf<Room?>(null) }
    val shareRoom = remember { mutableStateOf<Room?>(null) }
    val renameRoom = remember { mutableStateOf<Room?>(null) }
    // Rückfrage: Titel und die Aktion, die erst nach Bestätigung läuft.
    val confirmPending = remember { mutableStateOf<Pair<String, suspend () -> Unit>?>(null) }

    // Nur angenommene Kontakte können eingeladen werden.
    val contactsList = contacts.filter { it.status == "accepted" }

    Box(Modifier.fillMaxSize()) {
        // The 96 dp bottom padding lets the last items scroll clear of the floating button, which
        // sits over the list.
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A room whose status is neither "invited" nor "joined" appears in neither section.
            val invited = rooms.filter { it.status == "invited" }
            if (invited.isNotEmpty()) {
                item { InvitedRoomsHeader() }
                // Invited keys get the prefix "i" and joined keys use the bare id. So room "7"
                // gives "i7" and "7", and the LazyColumn keys stay distinct even if one id shows
                // up in both lists.
                items(invited, key = { "i" + it.id }) { r ->
                    InvitedRoomItem(r, run, api)
                }
            }
            val joined = rooms.filter { it.status == "joined" }
            // The joined header is always shown, even when that section is empty, so the empty
            // hint below has a heading.
            item {
                JoinedRoomsHeader()
            }
            if (joined.isEmpty()) {
                item {
                    JoinedRoomsEmptyHint()
                }
            }
            items(joined, key = { it.id }) { r ->
                JoinedRoomItem(
                    r = r,
                    onOpen = onOpen,
                    selected = selected,
                    paused = paused,
                    t = talk,
                    me = me,
                    ctx = ctx,
                    api = api,
                    shareRoom = shareRoom,
                    inviteTo = inviteRoom,
                    renameRoom = renameRoom,
                    confirm = confirmPending,
                )
            }
        }

        // Knopf für einen neuen Raum.
        FloatingActionButton(
            onClick = { newRoomOpen = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        ) { NewRoomIcon() }
    }

    // Passing "" rather than null as name makes RoomDialog show the name field and enable its
    // button only for a non-blank name.
    if (newRoomOpen) {
        RoomDialog(
            titel = "Neuer Raum",
            name = "",
            kontakte = contactsList,
            vorauswahl = emptySet(),
            onDismiss = { newRoomOpen = false },
            onOk = { name, ids ->
                run {
                    createRoomAndSelect(api, name, ids)
                    // This runs only after createRoomAndSelect returns. If that call throws, the
                    // line is skipped and the dialog stays open.
                    newRoomOpen = false
                }
            },
        )
    }

    // Kontakte in einen bestehenden Raum einladen.
    inviteRoom.value?.let { r ->
        val drin = r.members.map { it.id }.toSet()
        // Offers only accepted contacts who are not yet members. With members {a, b} and accepted
        // contacts {a, c}, only c is offered.
        val bereit = contactsList.filter { it.id !in drin }
        // When no one is left to invite, a plain notice replaces the picker, so RoomDialog is
        // never shown with an empty list in invite mode.
        if (bereit.isEmpty()) {
            IconDialog(
                title = "Kontakt einladen",
                text = "Alle deine Kontakte sind schon in diesem Raum. Neue Kontakte fügst du unter \u201eKontakte\u201c hinzu.",
            ) {
                // OK only clears inviteRoom, which removes this notice.
                DialogPrimary({ inviteRoom.value = null }) { OkLabel() }
            }
        } else {
            // A null name hides the name field and enables the button only once a contact is
            // picked. The name passed to onOk is ignored here.
            RoomDialog(
                titel = "In \u201e${r.name}\u201c einladen",
                name = null,
                kontakte = bereit,
                vorauswahl = emptySet(),
                onDismiss = { inviteRoom.value = null },
                onOk = { _, ids -> run { inviteAll(ids, api, r, inviteRoom) } },
            )
        }
    }

    shareRoom.value?.let { r ->
        ShareRoomDialog(r, { shareRoom.value = null })
    }

    // The text state is keyed on r.id, so renaming a different room starts from that room's name.
    // Input is cut to 60 characters, and Save stays disabled for blank text.
    renameRoom.value?.let { r ->
        val name = remember(r.id) { mutableStateOf(r.name) }
        IconDialog(
            title = "Raum umbenennen",
            buttons = {
                DialogButton({ renameRoom.value = null }) { CancelLabel() }
                DialogPrimary(
                    onClick = { run { applyRename(api, r, name, renameRoom) } },
                    enabled = name.value.isNotBlank(),
                ) { Text("Speichern") }
            },
            content = {
                OutlinedTextField(name.value, { name.value = it.take(60) },
                    label = { NameFieldLabel() }, singleLine = true)
            },
        )
    }

    // The stored action runs only when Yes is pressed, through runConfirmedAction. Cancel clears
    // the pending pair without running it.
    confirmPending.value?.let { (title, action) ->
        IconDialog(title) {
            DialogButton({ confirmPending.value = null }) { ConfirmCancelLabel() }
            DialogPrimary({ run { runConfirmedAction(action, confirmPending) } }) { YesLabel() }
        }
    }
}

/** Wählt den Raum aus und schaltet den Funk ein, falls er noch aus ist. */
internal fun activate(ctx: Context, onOpen: () -> Unit, talk: State<TalkUi>, room: Room) {
    // Selecting and unpausing happen on every call, even when the connection is already up.
    AppState.selectRoom(room.id)
    AppState.setPaused(false)
    // Any state other than OFF means the service is running, so switching the selected room is
    // enough.
    if (talk.value.conn != Conn.OFF) return // läuft schon - Raumwechsel reicht
    val micOk = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    // Starts the service only with RECORD_AUDIO granted. Otherwise the room stays selected and the
    // user is sent to the screen behind onOpen with a spoken hint.
    if (micOk) TalkService.start(ctx) else {
        onOpen() // ohne Mikrofon-Erlaubnis: Hinweis zum Einschalten
        AppState.say("Tippe auf den Knopf, um den Funk einzuschalten")
    }
}

/** Dialog für einen neuen Raum (mit Namensfeld, wenn [name] gesetzt ist)
 *  oder zum Einladen von Kontakten in einen bestehenden Raum. */
@Composable
private fun RoomDialog(
    titel: String,
    name: String?,
    kontakte: List<Contact>,
    vorauswahl: Set<String>,
    onDismiss: () -> Unit,
    onOk: (String, List<String>) -> Unit,
) {
    // remember has no keys, so this state lives as long as the dialog stays composed. Because the
    // caller drops the dialog when it closes, reopening it starts with an empty name and no picks.
    val nameState = remember { mutableStateOf(name ?: "") }
    // vorauswahl is copied in only on first composition. Later changes to it are not applied to
    // the picks.
    val picked = remember { mutableStateListOf<String>().also { it.addAll(vorauswahl) } }
    IconDialog(
        title = titel,
        buttons = {
            DialogButton(onDismiss) { CancelLabel() }
            DialogPrimary(
                onClick = { onOk(nameState.value.trim(), picked.toList()) },
                enabled = if (name != null) nameState.value.isNotBlank() else picked.isNotEmpty(),
            ) { NoWrap(if (name != null) "Anlegen" else "Einladen") }
        },
        content = {
            Column(
                Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (name != null) {
                    OutlinedTextField(nameState.value, { nameState.value = it.take(60) },
                        label = { RoomNameLabel() }, singleLine = true)
                }
                if (kontakte.isEmpty()) {
                    // This hint is only reached in create mode, where a room can still be made
                    // with just a name.
                    Text("Noch keine Kontakte zum Einladen. Du kannst sie später einladen.",
                        style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                } else {
                    Text("Einladen:", style = MaterialTheme.typography.labelLarge)
                    kontakte.forEach { c ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // Tapping anywhere in the row toggles the pick. Because it removes
                                // when present and adds when absent, an id never appears twice.
                                if (c.id in picked) picked.remove(c.id) else picked.add(c.id) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox reports its new state directly. It adds only when it
                            // was unchecked, so it also keeps picked free of duplicates.
                            Checkbox(c.id in picked, { on ->
                                if (on) picked.add(c.id) else picked.remove(c.id) })
                            Text(c.name)
                        }
                    }
                }
            }
        },
    )
}
