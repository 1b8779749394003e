package de.lanrara.talk.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService

suspend fun deleteAccount(api: Api, context: Context, pw: MutableState<String>, deleteDialog: MutableState<Boolean>) {
                        // Local cleanup runs only after server deletion succeeds; a failure leaves
                        // the dialog open.
                        api.deleteAccount(pw.value)
                        TalkService.stop(context)
                        AppState.logoutLocal()
                        AppState.prefs.lastEmail = ""
                        deleteDialog.value = false
}
