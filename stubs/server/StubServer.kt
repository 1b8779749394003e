/*
 * Stand-in for the Talk server, for local runs and tests. It knows only what the app calls
 * (data/Api.kt, talk/TalkService.kt): accounts, contacts, rooms, invitation links, the update
 * check and the talk WebSocket, all held in memory and gone when it stops. Mail is not sent: each
 * code is printed on the console ("Code für x@y: 123456") and kept for code().
 * Tests: StubServer().start() gives the base url. By hand: main, port as argument or -Dport
 * (default 8080), an offered update with -Dupdate.code=N [-Dupdate.name, -Dupdate.notes,
 * -Dupdate.path].
 */
package stub.server

import java.net.InetAddress
import java.time.LocalDate
import java.time.ZoneId
import kotlin.random.Random

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.Buffer
import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject

/** The app version that /api/app/latest offers; [path] is served as placeholder bytes. */
data class Update(val versionCode: Int, val versionName: String, val notes: String = "", val path: String = "/talk.apk")

private const val TALK_MAX_MS = 3 * 60_000L
private const val QUOTA_MS = 10 * 3_600_000L
private const val ROOM_MAX = 10
private const val URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

/** A refused request; the code goes back as {"error": code}. */
private class Fail(val code: String) : Exception(code)
private fun fail(code: String): Nothing = throw Fail(code)

private fun status(code: String) = when (code) {
    "not_logged_in" -> 401
    "not_member", "not_owner", "not_contact", "email_not_verified" -> 403
    "not_found" -> 404
    else -> 400
}

private fun now() = System.currentTimeMillis()
private fun token(n: Int) = (1..n).map { URL_SAFE.random() }.joinToString("")
private fun msg(t: String) = JSONObject().put("t", t)

private class Account(val id: String, val email: String, var password: String, var name: String) {
    var verified = false
    var discoverable = false
    var code: String? = null
    /** Contacts as this account sees them: other id → incoming, outgoing or accepted. */
    val contacts = LinkedHashMap<String, String>()
    var quotaDay = 0L
    var usedMs = 0L
    fun json() = JSONObject().put("id", id).put("email", email).put("name", name).put("discoverable", discoverable)
}

private class Room(val id: String, var name: String, val owner: String) {
    /** Member id → joined or invited. */
    val members = LinkedHashMap<String, String>()
    /** Invited member id → id of who invited them. */
    val invitedBy = HashMap<String, String>()
    /** A slot byte per sender, kept while the room lives. */
    val slots = HashMap<String, Int>()
    var open = false
}

private class Link(val room: String, val expires: Long, val multi: Boolean)

class StubServer {
    /** Offered by /api/app/latest; null answers not_found. */
    @Volatile var update: Update? = null

    private val server = MockWebServer()
    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Account>()
    private val rooms = LinkedHashMap<String, Room>()
    private val links = HashMap<String, Link>()
    private val conns = ArrayList<Conn>()
    private val mailed = HashMap<String, String>()
    private var seq = 0

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(lock) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun close() = server.close()

    /** The last code "mailed" to [email]. */
    fun code(email: String): String? = synchronized(lock) { mailed[email.trim().lowercase()] }

    // ---- HTTP ----

    private fun reply(code: Int, body: String, type: String = "application/json; charset=utf-8") =
        MockResponse.Builder().code(code).setHeader("Content-Type", type).body(body).build()

    private fun handle(req: RecordedRequest): MockResponse {
        val p = req.url.encodedPath
        val me = req.headers["x-account-token"]?.let { sessions[it] }
        try {
            if (p == "/api/ws") return MockResponse.Builder().webSocketUpgrade(Conn(me ?: fail("not_logged_in"))).build()
            if (p == "/datenschutz.html" || p == "/nutzungsbedingungen.html")
                return reply(200, "<html><body><h1>Platzhalter</h1><p>$p</p></body></html>", "text/html; charset=utf-8")
            if (p == update?.path) return reply(200, "placeholder", "application/vnd.android.package-archive")
            val b = req.body?.utf8()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
            val out = when {
                p == "/api/app/latest" -> update?.let {
                    JSONObject().put("versionCode", it.versionCode).put("versionName", it.versionName)
                        .put("notes", it.notes).put("url", it.path)
                } ?: fail("not_found")
                p.startsWith("/api/account/") ->
                    account(p.removePrefix("/api/account/"), b, req.headers["x-account-token"], me)
                p == "/api/contacts" -> contactList(me ?: fail("not_logged_in"))
                p.startsWith("/api/contacts/") -> contacts(p.removePrefix("/api/contacts/"), b, me ?: fail("not_logged_in"))
                p == "/api/rooms" && req.method == "GET" -> roomList(me ?: fail("not_logged_in"))
                p == "/api/rooms" -> createRoom(b, me ?: fail("not_logged_in"))
                p.startsWith("/api/rooms/") -> rooms(p.removePrefix("/api/rooms/").split('/'), b, me ?: fail("not_logged_in"))
                else -> fail("not_found")
            }
            return reply(200, out.toString())
        } catch (e: Fail) {
            return reply(status(e.code), JSONObject().put("error", e.code).toString())
        }
    }

    // ---- Accounts ----

    private fun account(action: String, b: JSONObject, token: String?, me: Account?): JSONObject {
        val email = b.optString("email").trim().lowercase()
        val byEmail = accounts.values.firstOrNull { it.email == email }
        fun withCode() = byEmail?.takeIf { it.code != null && it.code == b.optString("code").trim() } ?: fail("invalid_code")
        when (action) {
            "register" -> {
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail("invalid_email")
                val pw = password(b.optString("password"))
                val name = name(b.optString("name"))
                if (!b.optBoolean("terms")) fail("terms_required")
                if (byEmail != null) fail("email_taken")
                mail(Account("a${++seq}", email, pw, name).also { accounts[it.id] = it })
            }
            "verify" -> return session(withCode().apply { verified = true; code = null })
            "resend" -> byEmail?.takeIf { !it.verified }?.let(::mail)
            "login" -> {
                val a = byEmail?.takeIf { it.password == b.optString("password") } ?: fail("bad_login")
                if (!a.verified) fail("email_not_verified")
                return session(a)
            }
            "forgot" -> byEmail?.let(::mail)
            "reset" -> {
                val a = withCode()
                a.password = password(b.optString("password")); a.verified = true; a.code = null
                return session(a)
            }
            "logout" -> { me ?: fail("not_logged_in"); sessions.remove(token) }
            "me" -> return (me ?: fail("not_logged_in")).json()
            "profile" -> {
                val a = me ?: fail("not_logged_in")
                if (b.has("name")) a.name = name(b.getString("name"))
                if (b.has("discoverable")) a.discoverable = b.getBoolean("discoverable")
                changed(related(a))
                return a.json()
            }
            "password" -> {
                val a = me ?: fail("not_logged_in")
                if (a.password != b.optString("current")) fail("bad_login")
                a.password = password(b.optString("password"))
            }
            "delete" -> {
                val a = me ?: fail("not_logged_in")
                if (a.password != b.optString("password")) fail("bad_login")
                deleteAccount(a)
            }
            else -> fail("not_found")
        }
        return JSONObject()
    }

    private fun password(p: String) = p.takeIf { it.length >= 6 } ?: fail("invalid_password")
    private fun name(n: String) = n.trim().takeIf { it.isNotEmpty() && it.length <= 40 } ?: fail("invalid_name")

    /** The mail stand-in: a new 6-digit code, printed and kept. */
    private fun mail(a: Account) {
        val c = "%06d".format(Random.nextInt(1_000_000))
        a.code = c; mailed[a.email] = c
        println("Code für ${a.email}: $c")
    }

    private fun session(a: Account): JSONObject {
        val t = token(32)
        sessions[t] = a
        return JSONObject().put("token", t).put("me", a.json())
    }

    private fun deleteAccount(a: Account) {
        val touched = related(a)
        rooms.values.filter { it.owner == a.id }.forEach(::deleteRoom)
        rooms.values.filter { a.id in it.members }.forEach { removeMember(it, a.id) }
        a.contacts.keys.forEach { accounts[it]?.contacts?.remove(a.id) }
        accounts.remove(a.id)
        sessions.values.removeAll { it == a }
        conns.filter { it.me == a }.forEach { it.ws?.close(4001, "deleted") }
        changed(touched)
    }

    /** Everyone who sees [a]: its contacts and the members of its rooms (itself included). */
    private fun related(a: Account) =
        a.contacts.keys + a.id + rooms.values.filter { a.id in it.members }.flatMap { it.members.keys }

    private fun online(id: String) = conns.any { it.me.id == id }

    /** Tells those accounts' apps to reload their lists. */
    private fun changed(ids: Collection<String>) {
        conns.filter { it.me.id in ids }.forEach { it.send(msg("changed")) }
    }

    // ---- Contacts ----

    private fun contactList(a: Account) = JSONObject().put("contacts", JSONArray(a.contacts.map { (id, st) ->
        val o = accounts.getValue(id)
        JSONObject().put("id", id).put("name", o.name).put("email", o.email).put("status", st).put("online", online(id))
    }))

    private fun contacts(action: String, b: JSONObject, a: Account): JSONObject {
        if (action == "search") {
            val email = b.optString("email").trim().lowercase()
            val o = accounts.values.firstOrNull { it.email == email && it.verified && it.discoverable && it != a }
                ?: return JSONObject()
            return JSONObject().put("found", JSONObject().put("id", o.id).put("name", o.name)
                .put("status", a.contacts[o.id] ?: "none"))
        }
        val o = accounts[b.optString("id")]?.takeIf { it != a } ?: fail("not_found")
        val out = JSONObject()
        when (action) {
            "request" -> {
                when (a.contacts[o.id]) {
                    null -> { a.contacts[o.id] = "outgoing"; o.contacts[a.id] = "incoming" }
                    "incoming" -> befriend(a, o)
                }
                out.put("status", a.contacts[o.id])
            }
            "accept" -> {
                if (a.contacts[o.id] != "incoming") fail("not_found")
                out.put("room", befriend(a, o))
            }
            "decline", "remove" -> { a.contacts.remove(o.id); o.contacts.remove(a.id) }
            else -> fail("not_found")
        }
        changed(listOf(a.id, o.id))
        return out
    }

    /** Makes the two contacts with a shared room, both joined; returns the room id. */
    private fun befriend(a: Account, o: Account): String {
        a.contacts[o.id] = "accepted"; o.contacts[a.id] = "accepted"
        val r = newRoom("${a.name} & ${o.name}", a)
        r.members[o.id] = "joined"
        return r.id
    }

    // ---- Rooms ----

    private fun newRoom(name: String, owner: Account) =
        Room("r${++seq}", name, owner.id).also { it.members[owner.id] = "joined"; rooms[it.id] = it }

    private fun roomList(a: Account) = JSONObject().put("rooms", JSONArray(rooms.values.filter { a.id in it.members }.map { r ->
        JSONObject().put("id", r.id).put("name", r.name).put("owner", r.owner).put("status", r.members[a.id])
            .put("invitedBy", r.invitedBy[a.id] ?: JSONObject.NULL)
            .put("members", JSONArray(r.members.map { (id, st) ->
                JSONObject().put("id", id).put("name", accounts.getValue(id).name).put("status", st)
                    .put("online", online(id)).put("listening", conns.any { it.me.id == id && it.room == r })
            }))
    }))

    private fun createRoom(b: JSONObject, a: Account): JSONObject {
        val r = newRoom(name(b.optString("name")), a)
        val ids = b.optJSONArray("invite") ?: JSONArray()
        try {
            for (i in 0 until ids.length()) invite(r, a, ids.getString(i))
        } finally {
            changed(r.members.keys)
        }
        return JSONObject().put("room", r.id)
    }

    private fun invite(r: Room, by: Account, id: String) {
        if (by.contacts[id] != "accepted") fail("not_contact")
        if (id in r.members) return
        if (r.members.size >= ROOM_MAX) fail("room_full")
        r.members[id] = "invited"; r.invitedBy[id] = by.id
    }

    private fun rooms(seg: List<String>, b: JSONObject, a: Account): JSONObject {
        if (seg == listOf("join")) {
            val l = links[b.optString("token")]?.takeIf { it.expires > now() } ?: fail("link_invalid")
            val r = rooms[l.room] ?: fail("link_invalid")
            if (r.members[a.id] != "joined") {
                if (a.id !in r.members && r.members.size >= ROOM_MAX) fail("room_full")
                r.members[a.id] = "joined"; r.invitedBy.remove(a.id)
            }
            if (!l.multi) links.remove(b.optString("token"))
            changed(r.members.keys)
            return JSONObject().put("room", r.id).put("name", r.name)
        }
        val r = rooms[seg[0]]?.takeIf { a.id in it.members } ?: fail("not_member")
        val joined = r.members[a.id] == "joined"
        val touched = r.members.keys.toList()
        val out = JSONObject()
        when (seg.getOrNull(1)) {
            "accept" -> { r.members[a.id] = "joined"; r.invitedBy.remove(a.id) }
            "decline", "leave" -> removeMember(r, a.id)
            "delete" -> if (r.owner == a.id) deleteRoom(r) else fail("not_owner")
            "invite" -> if (joined) invite(r, a, b.optString("id")) else fail("not_member")
            "rename" -> if (joined) r.name = name(b.optString("name")) else fail("not_member")
            "link" -> {
                if (!joined) fail("not_member")
                val minutes = b.optInt("minutes")
                if (minutes <= 0) fail("invalid_duration")
                val t = token(24)
                links[t] = Link(r.id, now() + minutes * 60_000L, b.optBoolean("multi"))
                return out.put("token", t).put("expires", links.getValue(t).expires)
            }
            else -> fail("not_found")
        }
        changed(touched)
        return out
    }

    private fun removeMember(r: Room, id: String) {
        r.members.remove(id); r.invitedBy.remove(id)
        kick(r, id)
        if (r.members.none { it.value == "joined" }) deleteRoom(r)
    }

    private fun deleteRoom(r: Room) {
        rooms.remove(r.id)
        links.values.removeAll { it.room == r.id }
        kick(r, null)
    }

    /** Takes [id] (or everyone) off the room on the WebSocket, with `left`. */
    private fun kick(r: Room, id: String?) {
        conns.filter { it.room == r && (id == null || it.me.id == id) }.forEach {
            it.leaveRoom(); it.send(msg("left").put("room", r.id))
        }
    }

    // ---- WebSocket ----

    private fun inRoom(r: Room) = conns.filter { it.room == r }
    private fun onlineIds(r: Room) = JSONArray(inRoom(r).map { it.me.id }.distinct())
    private fun speakers(r: Room) = JSONArray(inRoom(r).filter { it.talkSince > 0 }.map { it.me }.distinct()
        .map { JSONObject().put("id", it.id).put("name", it.name) })
    private fun toRoom(r: Room, o: JSONObject, except: Account? = null) =
        inRoom(r).filter { it.me != except }.forEach { it.send(o) }

    /** One app connection of [me]; joined to at most one room at a time. */
    private inner class Conn(val me: Account) : WebSocketListener() {
        var ws: WebSocket? = null
        var room: Room? = null
        var talkSince = 0L
        var probeAt = 0L

        fun send(o: JSONObject) { ws?.send(o.toString()) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { ws = webSocket; conns += this; changed(related(me) - me.id) }
        }
        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(lock) { message(JSONObject(text)) } }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { synchronized(lock) { audio(bytes) } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() = synchronized(lock) {
            if (conns.remove(this)) { leaveRoom(); changed(related(me) - me.id) }
        }

        fun message(m: JSONObject) {
            val r = room
            when (m.optString("t")) {
                "join" -> {
                    val target = rooms[m.optString("room")]?.takeIf { it.members[me.id] == "joined" }
                        ?: return send(msg("error").put("code", "not_member"))
                    if (target != r) {
                        leaveRoom()
                        room = target
                        target.slots.getOrPut(me.id) { target.slots.size }
                    }
                    send(msg("joined").put("room", target.id).put("online", onlineIds(target))
                        .put("speakers", speakers(target)).put("open", target.open))
                    inRoom(target).filter { it != this }
                        .forEach { it.send(msg("presence").put("room", target.id).put("online", onlineIds(target))) }
                }
                "leave" -> leaveRoom()
                "talk_start" -> if (r != null && talkSince == 0L) {
                    val other = inRoom(r).firstOrNull { it.talkSince > 0 && it.me != me }
                    when {
                        other != null && !m.optBoolean("duplex") ->
                            send(msg("busy").put("speaker", JSONObject().put("name", other.me.name)))
                        quotaLeft() <= 0 -> stop("quota")
                        else -> { talkSince = now(); send(msg("talk_ok")); toRoom(r, msg("talk").put("speakers", speakers(r))) }
                    }
                }
                "talk_end" -> endTalk()
                "open" -> if (r != null) { r.open = true; toRoom(r, msg("open").put("room", r.id)) }
                "hangup" -> if (r != null && r.open) {
                    r.open = false
                    toRoom(r, msg("hangup").put("room", r.id).put("by", JSONObject().put("id", me.id).put("name", me.name)))
                }
                "probe" -> if (r != null) { probeAt = now(); toRoom(r, msg("probe"), except = me) }
                "hear" -> if (r != null) {
                    val h = msg("heard").put("id", me.id).put("name", me.name)
                    if (m.optBoolean("call")) h.put("call", true)
                    inRoom(r).filter { it.me != me && now() - it.probeAt < 5_000 }.forEach { it.send(h) }
                }
            }
        }

        /** `[seq u16][opus]` from the speaker goes to the others as `[slot u8][seq u16][opus]`. */
        fun audio(bytes: ByteString) {
            val r = room ?: return
            if (talkSince == 0L) return
            val talked = now() - talkSince
            if (talked > TALK_MAX_MS) return stop("too_long")
            if (talked >= quotaLeft()) return stop("quota")
            val frame = Buffer().writeByte(r.slots.getValue(me.id)).write(bytes).readByteString()
            inRoom(r).filter { it.me != me }.forEach { it.ws?.send(frame) }
        }

        /** Sending time left today for this account. */
        fun quotaLeft(): Long {
            val day = LocalDate.now().toEpochDay()
            if (me.quotaDay != day) { me.quotaDay = day; me.usedMs = 0 }
            return QUOTA_MS - me.usedMs
        }

        fun stop(reason: String) {
            endTalk()
            val m = msg("talk_stop").put("reason", reason)
            if (reason == "quota")
                m.put("until", LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
            send(m)
        }

        fun endTalk() {
            val r = room ?: return
            if (talkSince == 0L) return
            quotaLeft()
            me.usedMs += now() - talkSince
            talkSince = 0
            toRoom(r, msg("talk").put("speakers", speakers(r)))
        }

        fun leaveRoom() {
            val r = room ?: return
            endTalk()
            room = null; probeAt = 0
            toRoom(r, msg("presence").put("room", r.id).put("online", onlineIds(r)))
            if (r.open && onlineIds(r).length() <= 1) {
                r.open = false
                toRoom(r, msg("hangup").put("room", r.id))
            }
        }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toInt() ?: 8080
    val s = StubServer()
    System.getProperty("update.code")?.let {
        s.update = Update(it.toInt(), System.getProperty("update.name", it),
            System.getProperty("update.notes", ""), System.getProperty("update.path", "/talk.apk"))
    }
    println(s.start(port))
    Thread.currentThread().join()
}
