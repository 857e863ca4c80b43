/*
 * Runs an Android service that owns one shared Paho MQTT async client, connects it with
 * credentials from ConfigKeep, subscribes to a room topic and forwards messages from the room or
 * global topic to the app through EventBusUtil. onCreate builds the client and its options in
 * init, and each start command then calls doClientConnection; that order matters because
 * doClientConnection dereferences the client with !!. One shared action listener resets a retry
 * counter on success, and on a first failure starts a timer that retries until a connect succeeds
 * or the counter passes 8. The client and topic strings live in the companion object, so other
 * code can publish or change subscriptions without binding.
 */
package com.ellefen.www.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.ellefen.www.Config
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import java.util.Timer
import java.util.TimerTask
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MQTTService : Service() {

    private var checkMqtt: Timer? = null

    private var conOpt: MqttConnectOptions? = null

    /**
     * Counts timer-driven connection attempts; a successful connect or an already-connected check
     * sets it back to zero, and onFailure reads it to decide whether to start or stop the retry
     * timer.
     */
    internal var connectCount = 0

    private val host = Config.MQTT_URL

    /**
     * init overwrites both credentials from ConfigKeep before they are put into the connect
     * options.
     */
    private var userName = "mqtt_user"
    private var passWord = ""
    // client ID
    private var clientId = "20190410000001"

    /**
     * The returned binder's getService hands bound callers this service instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.e(javaClass.name, "onBind")
        return CustomBinder()
    }

    inner class CustomBinder : Binder() {
        fun getService(): MQTTService {
            return this@MQTTService
        }
    }

    override fun onCreate() {
        super.onCreate()
        println("MQTTService--onCreate")
        init()
    }

    /**
     * Every start command triggers a connection attempt, which does nothing new if the client is
     * already connected apart from posting a success event.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        doClientConnection()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun init() {
        // Replaces the default client ID before the client is built, because the ID is fixed when
        // MqttAsyncClient is created.
        clientId = Utils.getAndroidId(this)
        // host为主机名，clientId即连接MQTT的客户端ID，一般以客户端唯一标识符表示，MemoryPersistence设置clientid的保存形式，默认为以内存保存
        passWord = ConfigKeep.passWord
        userName = ConfigKeep.userName
        val client = MqttAsyncClient(host, clientId, MemoryPersistence())
        // Stored in the companion so the static publish and subscribe helpers reach the same
        // client.
        MQTTService.client = client
        // 设置MQTT监听并且接受消息
        client.setCallback(object : MqttCallbackExtended {

            override fun connectionLost(cause: Throwable) {
                println("Mqtt==p_丢失连接!")
            }

            override fun deliveryComplete(token: IMqttDeliveryToken) {
                println("Mqtt==p_消息发送成功!")
            }

            @Throws(Exception::class)
            override fun messageArrived(topic: String, message: MqttMessage) {

                // subscribe后得到的消息会执行到这里面
                println("Mqtt=收到:$message")
                // Messages on any other topic are only printed. deliverTopic is read when the
                // message arrives, so it reflects the last room ID written by publish, subscribe
                // or unSubscribe.
                if (topic == deliverTopic || topic == pkTopic) {
                    EventBusUtil.postEvent(MessageEvent(MessageEvent.GET_MESSAGE, message.toString()))
                }
            }

            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // A first connect is subscribed from iMqttActionListener.onSuccess instead.
                // Because the session is clean, the broker drops subscriptions, so an automatic
                // reconnect must subscribe again here.
                if (reconnect) {
                    println("p_重新连接成功!")
                    try {
                        subscribe()
                    } catch (e: MqttException) {
                        e.printStackTrace()
                    }

                }
            }
        })
        // MQTT的连接设置
        conOpt = MqttConnectOptions()
        // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
        conOpt!!.setCleanSession(true)
        // 设置超时时间，单位为秒
        conOpt!!.setConnectionTimeout(10)
        // 设置会话心跳时间，单位为秒 服务器会每隔1.5*20秒的时间向客户端发送个消息判断客户端是否在线，但这个方法并没有重连的机制
        conOpt!!.setKeepAliveInterval(20)
        // Automatic reconnect only covers a connection that was established and then lost; a
        // failed first connect is retried by the timer started in onFailure.
        conOpt!!.setAutomaticReconnect(true)
        // 设置连接的用户名
        conOpt!!.setUserName(userName)
        // 设置连接的密码
        conOpt!!.setPassword(passWord.toCharArray())
    }

    private fun startMqttService() {
        checkMqtt = Timer()
        val doAsynchronousTask = object : TimerTask() {

            override fun run() {
                // Each tick connects on a new thread so the timer thread is not held up, and
                // raises connectCount before each attempt.
                Thread(Runnable {
                    try {
                        connectCount++
                        doClientConnection()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }).start()
            }
        }
        checkMqtt?.schedule(doAsynchronousTask, (10 * 1000).toLong(), (8 * 1000).toLong())
        // 10s后开始执行，之后每8s执行一次
    }

    /**
     * Shared by every connect call, whether it comes from a start command or from a timer tick.
     */
    private val iMqttActionListener: IMqttActionListener = object : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            connectCount = 0
            println("Mqtt==连接成功" + "clientId==" + clientId)
            EventBusUtil.postEvent(MessageEvent(MessageEvent.GET_CONNECT_SUC, "Mqtt连接--成功"))
            try {
                if (checkMqtt != null) {
                    // Stops retrying once connected; it is nulled afterwards so a later failure
                    // can start a fresh timer.
                    checkMqtt?.cancel()
                }
                checkMqtt = null
                subscribe()
            } catch (e: MqttException) {
                e.printStackTrace()
            }

        }

        override fun onFailure(asyncActionToken: IMqttToken, throwable: Throwable) {
            //连接失败，发起重连
            throwable.printStackTrace()
            println("Mqtt==连接失败" + throwable.message)
            // Example: a first failure with a count of 0 starts the timer. Ticks raise the count
            // to 1, 2 and so on. When the failure from the ninth tick arrives with a count of 9,
            // the timer is cancelled and the count is reset. Failures with counts from 1 to 8
            // change nothing.
            if (connectCount == 0) {
                if (checkMqtt == null) {
                    startMqttService()
                }
            } else if (connectCount > 8) {
                if (checkMqtt != null) {
                    checkMqtt?.cancel()
                }
                checkMqtt = null
                connectCount = 0
            }

        }
    }

    @Throws(MqttException::class)
     fun subscribe() {
        deliverTopic = "6e73d603-b07c-459a-8625-edc51d420940/"+ConfigKeep.roomID
        client!!.subscribe(deliverTopic, deliverQosType, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                println("Mqtt==话题订阅成功:$deliverTopic")
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
            }
        })
    }

    /**
     * True only when there is an active network that reports itself available. The network type
     * name is logged.
     */
    private val isConnectIsNormal: Boolean
        get() {
            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connectivityManager.activeNetworkInfo
            return if (info != null && info.isAvailable) {
                val name = info.typeName
                Log.i(TAG, "MQTT当前网络名称：$name")
                true
            } else {
                Log.i(TAG, "MQTT 没有可用网络")
                false
            }
        }

    override fun onDestroy() {
        stopSelf()
        // Cancels any pending retries before disconnecting; the client stays stored in the
        // companion after this.
        checkMqtt?.cancel()
        try {
            client!!.disconnect()
        } catch (e: MqttException) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    /**
     * 连接MQTT服务器
     */
    internal fun doClientConnection() {
        // Connecting an already-connected client would throw, so this path just resets the counter
        // and posts a success event with no text.
        if (!client!!.isConnected) {
            try {
                client!!.connect(conOpt, null, iMqttActionListener)
            } catch (e: MqttException) {
                e.printStackTrace()
            }

        } else {
            if (client!!.isConnected) {
                connectCount = 0
                EventBusUtil.postEvent(MessageEvent(MessageEvent.GET_CONNECT_SUC))
            }
        }

    }

    companion object {

        /**
         * Publishes use QoS 0 and subscriptions use QoS 2.
         */
        private val statusQosType = 0
        private var deliverQosType = 2
        var client: MqttAsyncClient? = null

        val TAG = MQTTService::class.java.simpleName

        /**
         * Set once when the class loads and refreshed from ConfigKeep.roomID by publish, subscribe
         * and unSubscribe.
         */
        internal var deliverTopic = "6e73d603-b07c-459a-8625-edc51d420940/"+ConfigKeep.roomID

        internal var pkTopic = "6e73d603-b07c-459a-8625-edc51d420940/global"


        /**
         * 发布消息到当前房间的话题
         */
        fun publish(msg: String) {
            try {
                // The topic is recomputed on every publish so a changed room ID takes effect.
                // Publishing is skipped while the client is null.
                deliverTopic  = "6e73d603-b07c-459a-8625-edc51d420940/"+ConfigKeep.roomID
                if (client != null) {
                    // Sent at QoS 0 and not retained, so the broker neither confirms delivery nor
                    // keeps the message for later subscribers.
                    client!!.publish(deliverTopic, msg.toByteArray(), statusQosType, false)
                }
            } catch (e: MqttException) {
                e.printStackTrace()
            }

        }

        fun unSubscribe() {
            // Unsubscribes from the topic built from the current room ID, which is not necessarily
            // the topic that subscribe used earlier.
            deliverTopic = "6e73d603-b07c-459a-8625-edc51d420940/"+ConfigKeep.roomID
            try {
                client!!.unsubscribe(deliverTopic, null, object : IMqttActionListener {

                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        println("Mqtt==取消订阅成功:$deliverTopic")
                    }

                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    }
                })
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }

        fun unSubscribePK() {
            try {
                // Drops the global topic; like the other helpers it throws if init has not created
                // the client yet.
                client!!.unsubscribe(pkTopic, null, object : IMqttActionListener {

                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        println("Mqtt==取消订阅成功:$pkTopic")
                    }

                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    }
                })
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }


        @Throws(MqttException::class)
        fun subscribePK() {
            // Subscribes the global topic at the same QoS as the room topic, and its messages take
            // the same route to EventBusUtil.
            client!!.subscribe(pkTopic, deliverQosType, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    println("Mqtt==话题订阅成功:$pkTopic")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                }
            })
        }
    }

}
