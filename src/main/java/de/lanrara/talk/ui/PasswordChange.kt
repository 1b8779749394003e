package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState

suspend fun changePassword(api: Api, cur: MutableState<String>, neu: MutableState<String>, pwDialog: MutableState<Boolean>) {
        // If the change throws, no message appears and the dialog stays open.
        api.changePassword(cur.value, neu.value)
        AppState.say("Passwort geändert")
        pwDialog.value = false
}
