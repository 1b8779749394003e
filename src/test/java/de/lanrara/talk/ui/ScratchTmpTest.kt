package de.lanrara.talk.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import de.lanrara.talk.TestEnv
import de.lanrara.talk.waitForText
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ScratchTmpTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun go() {
        val me = TestEnv.user("Ida")
        TestEnv.call(me.token, "/api/rooms", JSONObject().put("name", "Baustelle"))
        TestEnv.launch(me)
        compose.waitForText("Räume"); compose.onNodeWithText("Räume").performClick()
        compose.waitForText("Baustelle")
        compose.onNodeWithContentDescription("Umbenennen").performClick()
        println("DBG " + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
    @Test @Config(qualifiers = "w400dp-h1000dp") fun wide() = go()
    @Test @Config(qualifiers = "h1000dp") fun narrowTall() = go()
    @Test @Config(qualifiers = "w400dp") fun wideShort() = go()
}
