package com.ellefen.www.service

import com.ellefen.www.AppHost
import com.ellefen.www.Config
import com.ellefen.www.Phone
import com.ellefen.www.anchor.open
import com.ellefen.www.multiitem.BaseMultiItemEntity
import com.ellefen.www.ui.CameraPushLMMainActivity
import com.ellefen.www.ui.LivePlayerMainActivity
import com.tencent.imsdk.v2.ImServer
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import com.ellefen.www.util.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.Activity

/**
 * Room messages over MQTT, through the app's own service and the broker of this machine (mosquitto on the
 * address of Config.MQTT_URL, started by .ci/run).
 */
@RunWith(RobolectricTestRunner::class)
class MQTTServiceTest {

    private val roomTopic = "6e73d603-b07c-459a-8625-edc51d420940/20001"
    private val pkTopic = "6e73d603-b07c-459a-8625-edc51d420940/global"
    private lateinit var publisher: MqttClient

    @Before
    fun setUp() {
        AppHost.start()
        publisher = MqttClient(Config.MQTT_URL, "test-publisher-" + System.nanoTime(), MemoryPersistence())
        publisher.connect()
    }

    @After
    fun tearDown() {
        // retained messages are cleared, so a later subscriber gets nothing left over
        for (topic in listOf(roomTopic, pkTopic)) publisher.publish(topic, ByteArray(0), 0, true)
        publisher.disconnect()
        MQTTService.client?.takeIf { it.isConnected }?.disconnect()
    }

    /** Retained, so the message waits at the broker until the service has subscribed. */
    private fun publish(topic: String, text: String) = publisher.publish(topic, text.toByteArray(), 1, true)

    @Test
    fun messageOnTheRoomTopicReachesTheViewersRoomScreen() {
        AppHost.login("13800000004")
        val list = Robolectric.setupActivity(Activity::class.java)
        LivePlayerMainActivity.show(list, "", "20001", "10001", "直播间", false)
        val room = AppHost.next(list, LivePlayerMainActivity::class.java)
        AppHost.runServices(room)
        publish(roomTopic, """{"action":"chat","message":"MQTT你好","nickName":"观众小李","userName":"13800000009"}""")
        AppHost.idleUntil {
            room.adapter.data.any { (it as BaseMultiItemEntity).message.contains("MQTT你好") }
        }
    }

    /** The co-host anchor's screen of room 20001, and a viewer in its IM group. */
    private fun anchorRoomWithViewer(): Phone {
        AppHost.login("13800000001")
        val room = open(CameraPushLMMainActivity::class.java, "20001", CameraPushLMMainActivity::show)
        val viewer = Phone("13800000004", "20001")
        // the anchor's IM client joins the room's group once intoRoom has answered
        AppHost.idleUntil { ImServer.memberCount("20001") >= 2 }
        AppHost.runServices(room)
        return viewer
    }

    @Test
    fun coHostAnchorForwardsRoomMessagesIntoTheImGroup() {
        val viewer = anchorRoomWithViewer()
        publish(roomTopic, """{"action":"chat","message":"MQTT进群","nickName":"观众小李"}""")
        AppHost.idleUntil { viewer.texts.any { it.contains("MQTT进群") } }
    }

    @Test
    fun onceConnectedTheCoHostAnchorAlsoTakesThePkTopic() {
        val viewer = anchorRoomWithViewer()
        // GET_CONNECT_SUC makes the screen subscribe to the global PK topic as well
        publish(pkTopic, """{"action":"chat","message":"PK话题","nickName":"主播阿强"}""")
        AppHost.idleUntil { viewer.texts.any { it.contains("PK话题") } }
    }

    class Events {
        val types = ArrayList<Int>()

        @Subscribe
        fun on(event: MessageEvent) {
            types += event.type
        }
    }

    @Test
    fun aStartCommandWhileConnectedReportsTheConnectionUp() {
        AppHost.login("13800000004")
        val events = Events()
        EventBus.getDefault().register(events)
        val service = Robolectric.buildService(MQTTService::class.java).create().startCommand(0, 1)
        AppHost.idleUntil { events.types.isNotEmpty() }
        service.startCommand(0, 2)
        assertEquals(listOf(MessageEvent.GET_CONNECT_SUC, MessageEvent.GET_CONNECT_SUC), events.types)
    }

    @Test
    fun aViewerLeavesWhileTheBrokerIsUnreachableAndTheServiceTriesNoMore() {
        AppHost.login("13800000004")
        val list = Robolectric.setupActivity(Activity::class.java)
        LivePlayerMainActivity.show(list, "", "20001", "10001", "直播间", false)
        val room = Robolectric.buildActivity(LivePlayerMainActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        val service = Robolectric.buildService(MQTTService::class.java, shadowOf(room.get()).nextStartedService)
        // a broker that can't be reached: nothing listens on port 1
        MQTTService::class.java.getDeclaredField("host").apply { isAccessible = true }.set(service.get(), "tcp://127.0.0.1:1")
        val timer = MQTTService::class.java.getDeclaredField("checkMqtt").apply { isAccessible = true }
        service.create().startCommand(0, 1)
        AppHost.idleUntil { timer.get(service.get()) != null }
        AppHost.idleUntilAnswered()
        room.pause().stop().destroy()
        service.destroy()
        // the retry timer's first run would come 10 s after the failure
        Thread.sleep(11000)
        assertEquals(0, service.get().connectCount)
    }
}
