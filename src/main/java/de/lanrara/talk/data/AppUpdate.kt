package de.lanrara.talk.data

/** Eine neue App-Version. */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val url: String,
)
