/*
 * Checks that a layout's actions change what plays. layout1 has two 160-pixel regions, and only
 * the left one has a touch action to the next layout. layout2 has a webhook trigger "back" that
 * goes to the previous layout. The test taps outside and then inside the action area, then fires
 * the webhook through the player's embedded server, watching ClientInfo's current layout id.
 */
package com.solvenor.digitalsignageplayer.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.TestSupport
import com.solvenor.digitalsignageplayer.log.ClientInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: touch and webhook actions of the layout on screen change the layout. */
@RunWith(RobolectricTestRunner::class)
class ActionTest {
    /**
     * Region 1 spans x 0–160 and carries the touch action; region 2 spans x 160–320 and has none.
     */
    private val layout1 = """<layout id="1" width="320" height="470">
        <region id="1" width="160" height="470" left="0" top="0"><media id="11" type="spacer" duration="600"/>
          <action id="1" triggerType="touch" actionType="next" target="screen" source="region" sourceId="1"/></region>
        <region id="2" width="160" height="470" left="160" top="0"><media id="21" type="spacer" duration="600"/></region></layout>"""
    private val layout2 = """<layout id="2" width="320" height="470">
        <action id="2" triggerType="webhook" triggerCode="back" actionType="previous" target="screen" source="layout"/>
        <region id="3" width="320" height="470" left="0" top="0"><media id="31" type="spacer" duration="600"/></region></layout>"""

    /**
     * A down and an up event at the same point and time on the content container make one tap.
     */
    private fun tap(activity: MainActivity, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.findViewById<View>(R.id.content_container).dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun touchInsideTheActionAreaAndAWebhookChangeTheLayout() {
        val settings = TestSupport.startApp()
        TestSupport.Cms(mapOf("layouts/1.xlf" to layout1, "layouts/2.xlf" to layout2)).use { cms ->
            TestSupport.Player(cms, settings).use { player ->
                TestSupport.waitFor(40) { ClientInfo.instance.currentLayoutId == 1 }
                // x = 240 lands in region 2, which has no action, so layout 1 stays.
                tap(player.activity, 240f, 100f)
                assertEquals(1, player.service.binder.getSchedule()!!.getCurrentLayout()!!.id)
                // x = 80 lands in region 1, whose "next" action moves to layout 2.
                tap(player.activity, 80f, 100f)
                TestSupport.waitFor { ClientInfo.instance.currentLayoutId == 2 }
                // The webhook call must answer with HTTP 200, and its "back" trigger returns to
                // layout 1.
                assertEquals(200, TestSupport.http(player.server + "trigger", """{"trigger":"back","id":0}""").first)
                TestSupport.waitFor { ClientInfo.instance.currentLayoutId == 1 }
            }
        }
    }
}
