/*
 * Exposes settings as properties backed by the SharedPreferences file "talk", each stored under
 * its own property name through one of four delegate factories. Getters read on every access, so
 * nothing is cached here, and setters write asynchronously with apply. Renaming a property changes
 * its key and loses the stored value.
 */
package de.lanrara.talk.data

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Einstellungen, die einen Neustart überdauern (SharedPreferences, Schlüssel = Name). */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("talk", Context.MODE_PRIVATE)

    var server by text("https://talk.nordfunk.example")
    var token by optText()
    var selectedRoom by optText()
    var paused by flag(false)
    /**
     * Stored as a string set because SharedPreferences has no int-set type; an entry that is not a
     * number makes toInt throw.
     */
    var pttKeys: Set<Int>
        get() = sp.getStringSet("pttKeys", emptySet())!!.map { it.toInt() }.toSet()
        set(v) = sp.edit().putStringSet("pttKeys", v.map { it.toString() }.toSet()).apply()
    var dauerfunk by flag(false)
    var handsFree by flag(false)
    var holdToTalk by flag(true)
    // Prozent, 100 = unverändert
    var micGain by number(100)
    var rxGain by number(100)
    var updateSkipped by number(0)
    var lastEmail by text("")
    // auto | speaker | earpiece | wired | bt:<Name>
    var output by text("auto")
    var lineHoldSec by number(10)
    var overlaySize by number(56)
    // -1 = keine gespeicherte Position
    var overlayX by number(-1)
    var overlayY by number(-1)
    var overlayOn by flag(true)
    var beeps by flag(true)

    private fun text(def: String) = object : ReadWriteProperty<Prefs, String> {
        // getString may return null, so ?: def keeps the type non-null.
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = sp.getString(property.name, def) ?: def
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: String) =
            sp.edit().putString(property.name, value).apply()
    }

    private fun optText() = object : ReadWriteProperty<Prefs, String?> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = sp.getString(property.name, null)
        // Writing null through putString removes the key, so the next read returns null again.
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: String?) =
            sp.edit().putString(property.name, value).apply()
    }

    private fun flag(def: Boolean) = object : ReadWriteProperty<Prefs, Boolean> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = sp.getBoolean(property.name, def)
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: Boolean) =
            sp.edit().putBoolean(property.name, value).apply()
    }

    /**
     * A key that already holds a non-int value makes getInt throw ClassCastException.
     */
    private fun number(def: Int) = object : ReadWriteProperty<Prefs, Int> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = sp.getInt(property.name, def)
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: Int) =
            sp.edit().putInt(property.name, value).apply()
    }
}
