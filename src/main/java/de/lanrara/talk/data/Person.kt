package de.lanrara.talk.data

/** Eine Person, die gerade spricht. */
data class Person(val id: String, val name: String)
