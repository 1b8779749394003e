/*
 * Wraps the server's JSON-over-HTTP account, contact, room and app-update endpoints in suspend
 * functions, and maps error codes to German messages for display. Every endpoint method builds a
 * JSONObject body and goes through call, which adds the stored token header, runs the request on
 * the IO dispatcher and turns HTTP failures and IO errors into ApiException. Verify, login and
 * reset pass their reply through session, which saves the returned token in Prefs, so later calls
 * are authenticated. The reply objects are then read into Me, Contact, Room, Found and AppUpdate
 * with org.json getters, and errorText turns the resulting exception codes into a sentence.
 */
package de.lanrara.talk.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** Minimaler API-Client (JSON, Cookie-los, Header-Token). */
class Api(private val prefs: Prefs) {

    /**
     * pingInterval only affects HTTP/2 and WebSocket connections opened through this client; plain
     * HTTP/1.1 calls just use the connect and read timeouts.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * The method defaults from the body: no body means GET, any body means POST. Passing get =
     * false without a body sends "{}" as a POST, which logout relies on.
     */
    suspend fun call(path: String, body: JSONObject? = null, get: Boolean = body == null): JSONObject =
        withContext(Dispatchers.IO) {
            // The URL is plain string concatenation, so prefs.server must carry scheme and host
            // and every path here starts with "/".
            val req = Request.Builder().url(prefs.server + path)
            // The header is only set once a token is stored; before login the request goes out
            // without it.
            prefs.token?.let { req.header("x-account-token", it) }
            if (get) req.get()
            else req.post((body ?: JSONObject()).toString().toRequestBody(jsonType))
            try {
                // use closes the response even when the exception below is thrown.
                http.newCall(req.build()).execute().use { r ->
                    val obj = r.body.string().let { text -> runCatching { JSONObject(text) }.getOrElse { JSONObject() } }
                    // An empty or non-JSON body parses to an empty object, so the code falls back
                    // to "http_" plus the status, for example "http_502".
                    if (!r.isSuccessful) throw ApiException(obj.optString("error").ifEmpty { "http_${r.code}" }, r.code)
                    obj
                }
            } catch (e: IOException) {
                // Every IOException becomes the single code "network", which errorText maps to the
                // connectivity message.
                throw ApiException("network")
            }
        }

    // ---- Auth ----
    suspend fun register(email: String, password: String, name: String) =
        call("/api/account/register", org.json.JSONObject().apply {
            // terms is always sent as true; the server's terms_required error is mapped in
            // errorText.
            put("email", email); put("password", password); put("name", name); put("terms", true)
        })

    suspend fun verify(email: String, code: String): Me =
        session(call("/api/account/verify", org.json.JSONObject().apply { put("email", email); put("code", code) }))

    suspend fun resend(email: String) =
        call("/api/account/resend", org.json.JSONObject().apply { put("email", email) })

    suspend fun login(email: String, password: String): Me =
        session(call("/api/account/login", org.json.JSONObject().apply { put("email", email); put("password", password) }))

    suspend fun forgot(email: String) =
        call("/api/account/forgot", org.json.JSONObject().apply { put("email", email) })

    suspend fun reset(email: String, code: String, password: String): Me =
        session(call("/api/account/reset", org.json.JSONObject().apply {
            put("email", email); put("code", code); put("password", password)
        }))

    /**
     * runCatching swallows every failure and returns a Result, so logout never throws.
     */
    suspend fun logout() = runCatching { call("/api/account/logout", JSONObject()) }

    /**
     * No body is passed, so this is a GET; the reply is the profile object itself rather than
     * wrapped under "me".
     */
    suspend fun me(): Me = me(call("/api/account/me"))

    suspend fun profile(name: String? = null, discoverable: Boolean? = null): Me =
        me(call("/api/account/profile", org.json.JSONObject().apply {
            // Only non-null arguments are sent, so a field left null keeps its server value; with
            // both null an empty object is posted.
            name?.let { put("name", it) }; discoverable?.let { put("discoverable", it) }
        }))

    suspend fun changePassword(current: String, password: String) =
        call("/api/account/password", org.json.JSONObject().apply {
            put("current", current); put("password", password)
        })

    suspend fun deleteAccount(password: String) =
        call("/api/account/delete", org.json.JSONObject().apply { put("password", password) })

    /** Neueste App-Version samt Download-Pfad; null, wenn der Server not_found meldet. */
    suspend fun latestApp(): AppUpdate? = try {
        val j = call("/api/app/latest")
        // The url from the server is a path and is prefixed with prefs.server to form a full
        // download address.
        AppUpdate(
            j.getInt("versionCode"),
            j.getString("versionName"),
            j.optString("notes"),
            prefs.server + j.getString("url"),
        )
    } catch (e: ApiException) {
        // Only a not_found code turns into null; network and other server errors still reach the
        // caller.
        if (e.code == "not_found") null else throw e
    }

    // ---- Kontakte ----
    suspend fun contacts(): List<Contact> {
        val arr = call("/api/contacts").getJSONArray("contacts")
        return arr.objects().map {
            // optString and optBoolean give "" and false when email or online is missing, while
            // id, name and status must be present or a JSONException is thrown.
            Contact(it.getString("id"), it.getString("name"), it.optString("email"),
                it.getString("status"), it.optBoolean("online"))
        }
    }

    suspend fun search(email: String): Found? {
        // A missing or null "found" member means no match and returns null without reading
        // further.
        val found = call("/api/contacts/search", org.json.JSONObject().apply { put("email", email) })
            .optJSONObject("found") ?: return null
        return Found(found.getString("id"), found.getString("name"), found.getString("status"))
    }

    suspend fun request(id: String) =
        call("/api/contacts/request", org.json.JSONObject().apply { put("id", id) })

    suspend fun accept(id: String) =
        call("/api/contacts/accept", org.json.JSONObject().apply { put("id", id) })

    suspend fun decline(id: String) =
        call("/api/contacts/decline", org.json.JSONObject().apply { put("id", id) })

    suspend fun removeContact(id: String) =
        call("/api/contacts/remove", org.json.JSONObject().apply { put("id", id) })

    // ---- Räume ----
    suspend fun rooms(): List<Room> {
        val arr = call("/api/rooms").getJSONArray("rooms")
        // isNull is true both for a missing key and for JSON null, so either case gives a Kotlin
        // null for invitedBy.
        return arr.objects().map { r ->
            Room(r.getString("id"), r.getString("name"), r.getString("owner"), r.getString("status"),
                if (r.isNull("invitedBy")) null else r.getString("invitedBy"),
                r.getJSONArray("members").objects().map { m ->
                    Member(m.getString("id"), m.getString("name"), m.getString("status"),
                        m.optBoolean("online"), m.optBoolean("listening"))
                })
        }
    }

    /**
     * The same path as the room list; POST versus GET decides which operation the server runs. The
     * reply's "room" member is the new room id.
     */
    suspend fun createRoom(name: String, invite: List<String>): String =
        call("/api/rooms", org.json.JSONObject().apply { put("name", name); put("invite", JSONArray(invite)) })
            .getString("room")

    /**
     * The default body is a non-null empty object, so every room action is a POST to
     * /api/rooms/{id}/{action}.
     */
    suspend fun roomAction(id: String, action: String, body: JSONObject = JSONObject()): JSONObject =
        call("/api/rooms/$id/$action", body)

    suspend fun invite(room: String, contact: String) =
        roomAction(room, "invite", org.json.JSONObject().apply { put("id", contact) })

    /** Einladungslink für den Raum; liefert (Token, Ablaufzeit). */
    suspend fun createLink(room: String, minutes: Int, multi: Boolean): Pair<String, Long> {
        val j = roomAction(room, "link", org.json.JSONObject().apply {
            put("minutes", minutes); put("multi", multi)
        })
        // expires is read as a Long and returned unchanged; this code does no conversion of its
        // unit.
        return j.getString("token") to j.getLong("expires")
    }

    /** Raum per Link beitreten; liefert (roomId, room-Name). */
    suspend fun join(token: String): Pair<String, String> {
        val j = call("/api/rooms/join", org.json.JSONObject().apply { put("token", token) })
        return j.getString("room") to j.getString("name")
    }

    suspend fun rename(room: String, name: String) =
        roomAction(room, "rename", org.json.JSONObject().apply { put("name", name) })

    // ---- Helfer ----
    private fun session(j: JSONObject): Me {
        // The token is saved before "me" is parsed, so it stays stored even if that parse throws a
        // JSONException.
        prefs.token = j.getString("token")
        return me(j.getJSONObject("me"))
    }

    /**
     * discoverable defaults to false when absent; the other three fields must be present.
     */
    private fun me(j: JSONObject) = Me(j.getString("id"), j.getString("email"),
        j.getString("name"), j.optBoolean("discoverable"))
}

/** Alle Einträge des Arrays als JSON-Objekte. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** Fehlercode → lesbarer Satz für die Nutzerin. */
fun errorText(e: Throwable): String {
    // Anything that is not an ApiException, such as a JSONException from a missing field, gives a
    // null code and falls to the last branch with its message.
    val code = (e as? ApiException)?.code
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
