package de.lanrara.talk.data

import org.json.JSONArray
import org.json.JSONObject

/** Alle Einträge des Arrays als JSON-Objekte. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** Fehlercode → lesbarer Satz für die Nutzerin. */
fun errorText(e: Throwable): String {
    // Only an ApiException carries a code. Any other Throwable leaves it null and ends in the
    // fallback sentence.
    val code = (e as? ApiException)?.code
    // Codes not listed here still reach the user: the fallback shows the raw code in parentheses,
    // or the exception message when there is no code. For example, code "timeout" yields "Das hat
    // nicht geklappt (timeout)."
    return when (code) {
        "not_logged_in" -> "Bitte neu anmelden."
        "account_blocked" -> "Dieses Konto ist gesperrt. Fragen an kontakt@firma.example"
        "room_full" -> "Der Raum ist voll (höchstens 10 Personen)."
        "too_many_rooms" -> "Zu viele Räume."
        "too_many_contacts" -> "Zu viele Kontakte."
        "not_contact" -> "Nur Kontakte können eingeladen werden."
        "not_member" -> "Du bist nicht Mitglied dieses Raums."
        "not_found" -> "Nicht gefunden."
        "not_owner" -> "Nur wer den Raum angelegt hat, kann ihn löschen."
        "invalid_duration" -> "Diese Gültigkeit ist nicht möglich."
        "invalid_email" -> "Bitte eine gültige E-Mail-Adresse eingeben."
        "invalid_name" -> "Bitte einen Namen eingeben (höchstens 40 Zeichen)."
        "invalid_password" -> "Das Passwort braucht mindestens 6 Zeichen."
        "terms_required" -> "Bitte die Nutzungsbedingungen akzeptieren."
        "email_taken" -> "Für diese Adresse gibt es schon ein Konto. Bitte anmelden."
        "bad_login" -> "E-Mail oder Passwort falsch."
        "rate_limited" -> "Zu viele Versuche. Bitte etwas warten."
        "email_not_verified" -> "Bitte zuerst den Code aus der Mail eingeben."
        "invalid_code" -> "Der Code stimmt nicht oder ist abgelaufen."
    "link_invalid" -> "Der Einladungslink ist abgelaufen oder schon benutzt. Bitte um einen neuen."
        "network" -> "Keine Verbindung zum Server. Bitte Internet prüfen."
        else -> "Das hat nicht geklappt (${code ?: e.message})."
    }
}
