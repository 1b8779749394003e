package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState

suspend fun saveName(api: Api, name: MutableState<String>, editName: MutableState<Boolean>) {
            AppState.me.value = api.profile(name = name.value.trim())
            AppState.refresh()
            // Edit mode closes only after both the save and refresh succeed.
            editName.value = false
}
