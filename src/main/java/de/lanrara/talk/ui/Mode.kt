/*
 * Form steps; the actions here switch to VERIFY and RESET.
 */
package de.lanrara.talk.ui

internal enum class Mode { LOGIN, REGISTER, VERIFY, FORGOT, RESET }
