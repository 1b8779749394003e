/*
 * Suspending helpers that send the login, registration, code and password-reset requests through
 * Api, reading input from Compose state holders. Helpers whose Api call returns a result pass it
 * straight to AppState.loggedInAs; the others update mode and info so the screen shows the next
 * step. Email is trimmed before every use, while passwords and codes are sent exactly as typed. If
 * an Api call throws, the exception propagates and none of the state updates after it run.
 */
package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Prefs

internal suspend fun loginUser(
    api: Api,
    em: androidx.compose.runtime.MutableState<String>,
    pw: androidx.compose.runtime.MutableState<String>,
) {
    val me = api.login(em.value.trim(), pw.value)
    AppState.loggedInAs(me)
}

internal suspend fun forgotPassword(
    api: Api,
    em: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    pw: androidx.compose.runtime.MutableState<String>,
    mode: androidx.compose.runtime.MutableState<Mode>,
    info: androidx.compose.runtime.MutableState<String?>,
) {
    api.forgot(em.value.trim())
    // Clears the old code and password so the RESET step starts with empty fields.
    code.value = ""; pw.value = ""
    mode.value = Mode.RESET
    // Shown whether or not the email has an account, since the text does not depend on what forgot
    // returns.
    info.value = "Falls es ein Konto gibt, kommt gleich ein Code per Mail."
}

internal suspend fun resetPassword(
    api: Api,
    em: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    pw: androidx.compose.runtime.MutableState<String>,
) {
    val me = api.reset(em.value.trim(), code.value, pw.value)
    AppState.loggedInAs(me)
}

internal suspend fun registerUser(
    api: Api,
    prefs: Prefs,
    em: androidx.compose.runtime.MutableState<String>,
    pw: androidx.compose.runtime.MutableState<String>,
    name: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    mode: androidx.compose.runtime.MutableState<Mode>,
    info: androidx.compose.runtime.MutableState<String?>,
) {
    api.register(em.value.trim(), pw.value, name.value.trim())
    // Saved only after register returns without throwing.
    prefs.lastEmail = em.value.trim()
    code.value = ""
    mode.value = Mode.VERIFY
    info.value = "Wir haben dir einen Code an ${em.value.trim()} geschickt."
}

internal suspend fun verifyCode(
    api: Api,
    em: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
) {
    val me = api.verify(em.value.trim(), code.value)
    AppState.loggedInAs(me)
}

internal suspend fun resendCode(
    api: Api,
    em: androidx.compose.runtime.MutableState<String>,
    info: androidx.compose.runtime.MutableState<String?>,
) {
    api.resend(em.value.trim())
    // Only info changes here, so mode and the entered code stay as they were.
    info.value = "Neuer Code ist unterwegs."
}
