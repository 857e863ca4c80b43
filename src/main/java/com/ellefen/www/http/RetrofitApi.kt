/*
 * Declares the app's HTTP endpoints for Retrofit. Each method names one path relative to the base
 * URL, and each @Query argument is sent as a query pair keyed by the annotation string, not by the
 * Kotlin parameter name. Every method except uploadFile is a GET and returns a Call, so nothing is
 * sent until execute() or enqueue() runs, and one Call can run only once. Gson parses each body
 * into the declared response class. Some paths are declared twice, as overloads or under other
 * names, to send a different set of parameters or to read the body into another class.
 */
package com.ellefen.www.http

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The interface has no implementation in the code; RetrofitService.getInstance() returns the
 * shared proxy that Retrofit's create() builds from it.
 */
interface RetrofitApi {

    //游客看视频需要的播放地址
    @GET("live/getVideo")
    fun getVideo(
        @Query("roomId") roomId: String
    ): Call<VideoPlayResponse>

    //登录接口
    @GET("login/userLogin")
    fun userLogin(
        @Query("phone") phone: String,
        @Query("password") password: String,
        @Query("mqttClientId") mqttClientId: String
    ): Call<UserResponse>

    //发送验证码
    @GET("login/sendCode")
    fun sendCode(
        @Query("phone") phone: String
    ): Call<SendMessageResponse>

    //微信登录
    @GET("login/wxOAuth")
    fun wxOAuth(
        @Query("openId") openId: String,
        @Query("nickName") nickName: String,
        @Query("headUrl") headUrl: String,
        @Query("unionId") unionId: String,
        @Query("platform") platform: Int = 3
    ): Call<UserWXResponse>

    //微信登录并且绑定手机号
    @GET("login/wxOAuth")
    fun wxOAuthAndBind(
        @Query("openId") openId: String,
        @Query("nickName") nickName: String,
        @Query("headUrl") headUrl: String,
        @Query("unionId") unionId: String,
        @Query("telephone") telephone: String,
        @Query("code") code: String,
        @Query("platform") platform: Int = 3
    ): Call<UserWXResponse>

    //风控1
    @GET("api/getLoginSign")
    fun getLoginSign(
        @Query("clientId") clientId: String,
        @Query("userName") userName: String
    ): Call<PassWordResponse>

    //风控1
    @GET("api/getLoginSign")
    fun getLoginSign1(
        @Query("clientId") clientId: String,
        @Query("userName") userName: String
    ): Call<PassWord1Response>

    @Multipart
    @POST("file/uploadFile")
    fun uploadFile(
        @Part file: MultipartBody.Part
    ): Call<UploadImageResponse>

    //注册接口
    @GET("register/registerByUser")
    fun registerByUser(
        @Query("name") name: String,
        @Query("telephone") telephone: String,
        @Query("password") password: String,
        @Query("recommenderId") recommenderId: String,
    ): Call<CommonResponse>

    @GET("member/getDetail")
    fun getDetail(
    ): Call<UserDetailResponse>

    /**
     * The two getUserById overloads hit different paths: this no-argument one calls user/getById,
     * and the one taking id calls user/getUserById. Both parse into UserResponse, so choosing the
     * overload chooses the endpoint.
     */
    @GET("user/getById")
    fun getUserById(
    ): Call<UserResponse>

    /**
     * For example, getUserById("42") requests user/getUserById?id=42, resolved against the base
     * URL.
     */
    @GET("user/getUserById")
    fun getUserById(
        @Query("id") id: String
    ): Call<UserResponse>

    /**
     * Parsed into RoomCoverSResponse. Its data field holds one RoomCoverS, or stays null when the
     * body has no data.
     */
    @GET("setting/getLiveRoomCoverSetting")
    fun getLiveRoomCoverSetting(
    ): Call<RoomCoverSResponse>


    /**
     * Three overloads share product/getPageListForSearch and differ only in which filters they
     * send. This one sends paging alone: getPageListForSearch(3) requests pageNow=3&pageSize=20,
     * with no sortType or keyword pair.
     */
    @GET("product/getPageListForSearch")
    fun getPageListForSearch(
        @Query("pageNow") pageNow: Int,
        @Query("pageSize") pageSize: Int = 20,
    ): Call<ProductListResponse>

    /**
     * Every argument has a default, so a call with no arguments resolves here and sends
     * sortType=0&pageNow=1&pageSize=4. Kotlin fills in defaults before the proxy is called, so
     * they reach Retrofit as ordinary values.
     */
    @GET("product/getPageListForSearch")
    fun getPageListForSearch(
        @Query("sortType") sortType: String = "0",
        @Query("pageNow") pageNow: Int = 1,
        @Query("pageSize") pageSize: Int = 4,
    ): Call<ProductListResponse>

    /**
     * This is the full search form. sortType, keyword, categoryId and both price bounds are
     * required Strings and are always sent; only pageSize has a default, which is 20.
     */
    @GET("product/getPageListForSearch")
    fun getPageListForSearch(
        @Query("sortType") sortType: String,
        @Query("keyword") keyword: String,
        @Query("categoryId") categoryId: String,
        @Query("minPrice") minPrice: String,
        @Query("maxPrice") maxPrice: String,
        @Query("pageNow") pageNow: Int,
        @Query("pageSize") pageSize: Int = 20,
    ): Call<ProductListResponse>


    //修改头像
    @GET("user/updateHeadUrl")
    fun updateHeadUrl(
        @Query("headUrl") headUrl: String,
    ): Call<CommonResponse>

    //绑定手机号
    @GET("user/bindingPhoneNum")
    fun bindingPhoneNum(
        @Query("userId") userId: Int,
        @Query("telenumber") telenumber: String,
        @Query("code") code: String,
    ): Call<BaseResponse>

    @GET("version/getAndriodVersion")
    fun getAndriodVersion(
    ): Call<GetAndriodVersionResponse>

    @GET("advertisement/getAllValiByAdZoneName")
    fun getAllValiByAdZoneName(
        @Query("adzoneName") adzoneName: String,
    ): Call<BannerResponse>

    /**
     * The method name differs from its path, article/getById; only the path in the annotation
     * reaches the server.
     */
    @GET("article/getById")
    fun articleById(
        @Query("id") id: String,
    ): Call<ArticleResponse>

    /**
     * Takes no parameters and, like getByParentId, parses into HomeCateResponse.
     */
    @GET("productCategory/getTree")
    fun getTree(): Call<HomeCateResponse>

    /**
     * parentId defaults to the string "0", so getByParentId() requests
     * productCategory/getByParentId?parentId=0.
     */
    @GET("productCategory/getByParentId")
    fun getByParentId(
        @Query("parentId") parentId: String = "0",
    ): Call<HomeCateResponse>

    /**
     * type defaults to 2, so recharge(m, c, p) sends four pairs: money, coin, payType and type=2.
     * money and coin are Strings, so the caller does the formatting.
     */
    @GET("wallet/recharge")
    fun recharge(
        @Query("money") money: String,
        @Query("coin") coin: String,
        @Query("payType") payType: String,
        @Query("type") type: Int = 2,
    ): Call<WalletRechargeResponse>

    /**
     * accountType defaults to 1 and platform to 3, so a call that passes only the four Strings
     * still sends six query pairs.
     */
    @GET("liveAnchor/withdraw")
    fun liveAnchorWith(
        @Query("money") money: String,
        @Query("openId") openId: String,
        @Query("nickName") nickName: String,
        @Query("headUrl") headUrl: String,
        @Query("accountType") accountType: Int = 1,
        @Query("platform") platform: Int = 3,
    ): Call<CommonResponse>

    @GET("relation/withdraw")
    fun withdraw(
        @Query("money") money: String

    ): Call<BaseResponse>

    @GET("relation/getWithdrawPagedList")
    fun getWithdrawPagedList(
        @Query("money") money: String,

        ): Call<BaseResponse>

    /**
     * Two overloads call live/getLiveGiftSort. This one sends no roomId pair at all, while the
     * other adds roomId; both parse into GiftSortResponse.
     */
    @GET("live/getLiveGiftSort")
    fun getLiveGiftSort(): Call<GiftSortResponse>

    @GET("live/getLiveGiftSort")
    fun getLiveGiftSort(
        @Query("roomId") roomId: String,
    ): Call<GiftSortResponse>

    /**
     * The Kotlin parameter is id, but the server receives it under the key orderId. The response
     * class, WalletRechargeResponse, is shared with recharge.
     */
    @GET("pay/orderPay")
    fun orderPay(
        @Query("orderId") id: String,
        @Query("payType") payType: String

    ): Call<WalletRechargeResponse>

    @GET("live/giftList")
    fun giftList(): Call<GiftResponse>

    //发送礼物
    @GET("live/giftReward")
    fun giftReward(
        @Query("giftId") giftId: String,
        @Query("roomId") roomId: String,
        @Query("anchorId") anchorId: String,
    ): Call<CommonResponse>


    /**
     * getAnchorList, getApplyCallList and getAssistantList all parse into PkAnchorResponse, so the
     * three lists share one shape. Only getApplyCallList sends a roomId.
     */
    @GET("live/getAnchorList")
    fun getAnchorList(): Call<PkAnchorResponse>

    @GET("live/getApplyCallList")
    fun getApplyCallList(@Query("roomId") roomId: String,): Call<PkAnchorResponse>

    @GET("live/getAssistantList")
    fun getAssistantList(): Call<PkAnchorResponse>

    //主播端开始直播
    @GET("live/createRoom")
    fun createRoom(
        @Query("liveImg") liveImg: String,
        @Query("preHeatPoster") preHeatPoster: String,
        @Query("title") title: String,
        @Query("status") status: String,
        @Query("poster") poster: String,
        @Query("needCall") needCall: Int,
        @Query("addTime") addTime: String,
        @Query("password") password: String,
        @Query("assistantIds") assistantIds: String,
    ): Call<CreateLiveResponse>

    //拉流
    @GET("live/getStreamUrl")
    fun getLmStreamUrl(
        @Query("userId") userId: String,
        @Query("roomId") roomId: String
    ): Call<StreamUrlResponse>

    //PK拉流
    @GET("live/getStreamUrl")
    fun getPkStreamUrl(
        @Query("roomId") roomId: String
    ): Call<StreamUrlResponse>

    //生成海报模板
    @GET("live/getPosterTemplate")
    fun getPosterTemplate(
    ): Call<ShareModelResponse>

    //通知开始混流
    @GET("live/beginMixStream")
    fun beginMixStream(
        @Query("type") type: String,
    ): Call<CommonResponse>

    //通知停止混流
    @GET("live/stopMixStream")
    fun stopMixStream(
        @Query("type") type: String,
    ): Call<CommonResponse>
    //同意连麦申请
    @GET("live/acceptCall")
    fun acceptCall(
        @Query("userId") userId: String,
        @Query("roomId") roomId: String
    ): Call<CommonResponse>
    //用户申请连麦
    @GET("live/applyCall")
    fun applyCall(
        @Query("roomId") roomId: String,
        @Query("isAudio") isAudio: Int,
    ): Call<CommonResponse>

    //结束连麦
    @GET("live/stopCall")
    fun stopCall(
        @Query("roomId") roomId: String
    ): Call<CommonResponse>

    //点击添加直播带货商品
    @GET("live/addLiveProduct")
    fun addLiveProduct(
        @Query("roomId") roomId: String,
        @Query("productIds") productId: String
    ): Call<CommonResponse>

    //刷新直播
    @GET("live/refreshLive")
    fun refreshLive(
    ): Call<EnterRoomResponse>
    //获取停播
    @GET("live/closeRoomAuth")
    fun closeRoomAuth(
        @Query("roomId") roomId: String
    ): Call<CommonResponse>
    //关闭房间
    @GET("live/closeRoom")
    fun closeRoom(
        @Query("roomId") roomId: String
    ): Call<CommonResponse>

    //退出当前直播间
    @GET("live/exitRoom")
    fun exitRoom(
        @Query("roomId") roomId: String
    ): Call<CommonResponse>

    //开始进行pk邀请对方
    @GET("live/applyPK")
    fun applyPK(
        @Query("targetUserId") targetUserId: String
    ): Call<CommonResponse>

    //接受pk邀请
    @GET("live/acceptPK")
    fun acceptPK(
        @Query("sourceUserId") sourceUserId: String
    ): Call<CommonResponse>

    //拒绝pk邀请
    @GET("live/rejectPK")
    fun rejectPK(
        @Query("sourceUserId") sourceUserId: String
    ): Call<CommonResponse>

    //通知对方PK 开始倒计时
    @GET("live/notifyPK")
    fun notifyPK(
    ): Call<CommonResponse>

    //停止pk
    @GET("live/stopPk")
    fun stopPk(
    ): Call<CommonResponse>

    /**
     * Overloaded with the two-argument version below on the same path. This one sends neither an
     * isStart nor a targetUserId pair.
     */
    @GET("live/notifyStartPk")
    fun notifyStartPk(
    ): Call<CommonResponse>

    //通知开始或结束pk
    @GET("live/notifyStartPk")
    fun notifyStartPk(
        @Query("isStart") isStart: Int,
        @Query("targetUserId") targetUserId: String
    ): Call<CommonResponse>

    /**
     * name is required and icon has a default, so a one-argument call still sends both query
     * pairs.
     */
    @GET("distributionteam/setMyTeam")
    fun setMyTeam(
        @Query("name") name: String,
        @Query("icon") icon: String = ""
    ): Call<CommonResponse>


    //查询在线人数
    @GET("live/getOnlineNumber")
    fun getOnlineNumber(
        @Query("roomId") roomId: String
    ): Call<CommonLikeResponse>

    //查询直播间被封用户列表
    @GET("live/getBannedList")
    fun getBannedList(
        @Query("roomId") roomId: String
    ): Call<BannedListResponse>

    //解封 禁用
    @GET("live/banned")
    fun banned(
        @Query("roomId") roomId: String,
        @Query("userId") userId: String,
        @Query("type") type: Int,
    ): Call<CommonResponse>

    //拉黑
    @GET("live/black")
    fun black(
        @Query("roomId") roomId: String,
        @Query("userId") userId: String
    ): Call<CommonResponse>

    //房间全员禁言（禁播）
    @GET("live/bannedAll")
    fun bannedAll(
        @Query("roomId") id: String,
        @Query("expire") expire: Int,
        @Query("bannedType") bannedType: Int
    ): Call<CommonResponse>


    //获取直播间正在讲解的商品
    @GET("live/getIntroduceLiveProduct")
    fun getIntroduceLiveProduct(
        @Query("roomId") roomId: String
    ): Call<ProductDetailResponse>

    //查询直播间商品详情
    @GET("live/getLiveProductById")
    fun getLiveProductById(
        @Query("id") id: String
    ): Call<ProductDetailResponse>

    //保存直播带货商品信息
    @GET("live/saveLiveProduct")
    fun saveLiveProduct(
        @Query("id") id: String,
        @Query("price") price: String,
        @Query("stock") stock: String
    ): Call<CommonResponse>

    /**
     * The method name differs from its path, shoppingCart/getUserAll, and no query is sent.
     */
    @GET("shoppingCart/getUserAll")
    fun shoppingCart(
    ): Call<ShoppingCarResponse>
    //商品介绍
    @GET("live/introduceLiveProduct")
    fun introduceLiveProduct(
        @Query("id") id: String,
        @Query("stop") stop: Int
    ): Call<CommonResponse>

    //通知服务器渠道信息
    @GET("login/regDevice")
    fun regDevice(
        @Query("deviceId") deviceId: String,
        @Query("registrationId") registrationId: String,
        @Query("userId") userId: String,
        @Query("deviceType") deviceType: Int = 1

    ): Call<CommonResponse>

    @GET("liveAnchor/getDetail")
    fun liveAnchorDetail(): Call<AhthorDetailResponse>

    //修改购物车商品数量
    @GET("shoppingCart/updateCount")
    fun updateCount(
        @Query("shoppingcartId") shoppingcartId: String,
        @Query("count") count: Int,
    ): Call<CommonResponse>

    /**
     * myLiveGift sends no room. myLiveGiftByRoomId sends its id argument under the key roomId.
     * Both parse into MyGiftDataResponse.
     */
    @GET("live/myLiveGift")
    fun myLiveGift(): Call<MyGiftDataResponse>

    @GET("live/myLiveGiftByRoomId")
    fun myLiveGiftByRoomId(
        @Query("roomId") id: String,
    ): Call<MyGiftDataResponse>

    /**
     * status defaults to the single string "1,-1", sent as one query value. liveMyRoom and
     * liveMyPreRoom reuse the live/myRoom path, each with its own status default.
     */
    @GET("live/roomList")
    fun roomList(
        @Query("status") status: String = "1,-1",
    ): Call<LiveRoomListResponse>


    //查询我的直播间
    @GET("live/myRoom")
    fun liveMyRoom(
        @Query("status") status: String = "0,1",
    ): Call<LiveRoomListResponse>


    //查询我的直播间
    @GET("live/myRoom")
    fun liveMyPreRoom(
        @Query("status") status: String = "-1",
    ): Call<LiveRoomListResponse>


    //获取我的销售详细-我直播带货的商品
    @GET("live/myRoomSale")
    fun myRoomSale(
        @Query("roomId") id: String,
        @Query("pageNow") pageNow: Int,
        @Query("pageSize") pageSize: Int = 20,
    ): Call<OrderDetailResponse>

    //获取我的佣金总销售
    @GET("live/mySale")
    fun mySale(
        @Query("pageNow") pageNow: Int,
        @Query("pageSize") pageSize: Int = 20,
    ): Call<MySaleDataResponse>

    //金币类别列表
    @GET("live/coinCategoryList")
    fun coinCategoryList(): Call<InvestResponse>

    /**
     * ids travels as one String query value; this method neither joins nor splits ids.
     */
    @GET("shoppingCart/deleteBatch")
    fun shoppingdelete(
        @Query("ids") ids: String,
    ): Call<CommonResponse>

    /**
     * likeCount, liked, like and unLike each send only sourceId. All four parse into
     * CommonLikeResponse, which getOnlineNumber uses too.
     */
    @GET("like/likeCount")
    fun likeCount(
        @Query("sourceId") sourceId: String,
    ): Call<CommonLikeResponse>

    @GET("like/liked")
    fun liked(
        @Query("sourceId") sourceId: String,
    ): Call<CommonLikeResponse>

    @GET("like/like")
    fun like(
        @Query("sourceId") sourceId: String,
    ): Call<CommonLikeResponse>

    @GET("like/unLike")
    fun unLike(
        @Query("sourceId") sourceId: String,
    ): Call<CommonLikeResponse>

    /**
     * The report text is placed in the URL as a query value, so Retrofit URL-encodes it rather
     * than sending a body.
     */
    @GET("report/report")
    fun report(
        @Query("content") content: String,
    ): Call<CommonResponse>

    /**
     * anchor is sent as a String query value. Both intoRoom and refreshLive parse into
     * EnterRoomResponse.
     */
    @GET("live/intoRoom")
    fun intoRoom(
        @Query("roomId") roomId: String,
        @Query("anchor") anchor: String,
    ): Call<EnterRoomResponse>

    @GET("live/stopLiveSale")
    fun stopLiveSale(
        @Query("id") id: String,
    ): Call<CommonResponse>

    @GET("live/callback")
    fun liveCallback(
        @Query("action") action: String,
        @Query("userName") userName: String,
        @Query("topic") topic: String,
        @Query("clientId") clientId: String,
    ): Call<CommonResponse>

    /**
     * Parsed into LiveProductListResponse, unlike getLiveProductById, which reads a single
     * ProductDetailResponse.
     */
    @GET("live/productList")
    fun productList(
        @Query("roomId") roomId: String,
    ): Call<LiveProductListResponse>
}
