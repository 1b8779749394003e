package de.lanrara.talk.ui

import android.content.Context

import de.lanrara.talk.data.AppState

/**
 * Manual update check against the installed version code.
 */
suspend fun checkAppUpdate(context: Context) {
    AppState.checkUpdate(installedVersion(context).first, manual = true)
}
