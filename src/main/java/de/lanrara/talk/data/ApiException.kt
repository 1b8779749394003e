package de.lanrara.talk.data

/** Fehler mit Fehlercode und Status. */
class ApiException(val code: String, val status: Int = 0) : Exception(code)
