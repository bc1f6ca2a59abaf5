/*
 * Collects the app's fixed strings: REST endpoints built by appending paths to one base address,
 * web page addresses, bare host names, broadcast action names with their keys, and review state
 * codes. Constants ending in Access_Token=, appId= or appid= expect the caller to append the token
 * or ID value directly. Changing URL moves every URL_ endpoint at once. The HTML_ pages,
 * DOWNLOADING, GETINDEXBANNER and GET_AREAS are written out in full and must be changed one by
 * one.
 */
package com.talteto.bigfarmer.utils;

public class Constants {
	 /**
	  * Ends in a slash, so each path below is appended without one.
	  */
	 public static final String URL = "https://api.farmservice.example/BFApi/";

	public static final String URL_REGISTER = URL + "MemberApi/Register";
	public static final String URL_LOGIN = URL + "MemberApi/Login";
	/**
	 * The access token must be concatenated straight after this string. The same holds for every
	 * other constant with the Access_Token= ending.
	 */
	public static final String URL_SENDCODE = URL + "VerificationApi/SendCode?Access_Token=";
	public static final String URL_FINDPASSWORD = URL + "MemberApi/FindPassword";
	public static final String URL_CHECKPHONEBYCODE = URL + "VerificationApi/CheckPhoneByCode?Access_Token=";
	public static final String URL_GETUNREADMESSAGESTATE = URL + "MemberMessageApi/GetMyMessageState";
	public static final String URL_ERRLOG = URL + "ErrorLogApi/ErrorLog";
	public static final String URL_GETACCESSTOKEN = URL + "MemberApi/getaccesstoken";
	public static final String URL_PUTQUESTION = URL + "ForumTopics/AskQuestions?Access_Token=";
	public static final String URL_GETFASTDEMAND = URL + "DemandApi/FastDemandList";
	public static final String URL_GETUSERNEWINFO = URL + "MemberApi/MemberByToken";
	public static final String URL_UPDATEMEMBER = URL + "MemberApi/UpdateMemberByToken";
	public static final String URL_ONLOADSINGLEPICTURE = URL + "UploadFileApi/UploadFile?Access_Token=";
	/**
	 * Equals the base address itself, so callers must add the whole path.
	 */
	public static final String URL_GETCODE = URL;
	public static final String URL_DELETEMESSAGE = URL + "MemberMessageApi/DeleteMemberMessage";
	public static final String URL_GETMESSAGE = URL + "SystemManagementApi/Message";
	public static final String URL_CANCELFASTDEMAND = URL + "DemandApi/DeleteDemand";
	public static final String URL_COUPON = URL + "CouponApi/GetMyCoupon";
	public static final String URL_GETCOLLECTION = URL + "CollectionApi/MyCollection";
	public static final String URL_CANCLECOLLECTION = URL + "CollectionApi/CancelCollection";
	public static final String URL_ACTION = URL + "MemberApi/AccessRecord?Access_Token=";

	/**
	 * Full addresses written out rather than built from URL, so a change to URL does not reach
	 * them.
	 */
	public static final String HTML_REGISTERAGREEMENT = "https://api.farmservice.example/RegisterAgreement/Index";
	public static final String HTML_ABOUTUS = "https://api.farmservice.example/AboutUs/Index";
	public static final String HTML_SHARE = "https://api.farmservice.example/ShareLink/Index";
	public static final String HTML_ASSOCIATION = "https://api.farmservice.example/AssociationInfomation/Index?appId=";
	public static final String HTML_FARMING = "https://api.farmservice.example/FarmingInfomation/Index?appId=";
	public static final String HTML_PLANT = "https://manager.farmservice.example/Forum/ForumIndex?appId=";
	/**
	 * This one and the two HTML_MY ones that use the manager host write the query key as appid,
	 * while others use appId. Callers append only the value.
	 */
	public static final String HTML_MESSAGE_ZHIBAOWENDA = "https://api.farmservice.example/MessageForumTopics/Index?appid=";
	/**
	 * HTML_MYQUESTION and HTML_MYATTENTION hold the same string, so the two screens differ only in
	 * what callers append.
	 */
	public static final String HTML_MYQUESTION = "https://manager.farmservice.example/Forum/ForumIndex?appid=";
	public static final String HTML_MYMESSAGE = "https://api.farmservice.example/MessageAssociationInfomation/Index?appId=";
	public static final String HTML_MYATTENTION = "https://manager.farmservice.example/Forum/ForumIndex?appid=";
	/**
	 * These three repeat the base address in full instead of using URL, so they do not follow a
	 * change to it.
	 */
	public static final String DOWNLOADING = "https://api.farmservice.example/BFApi/MemberApi/DownLoadLink";
	public static final String GETINDEXBANNER = "https://api.farmservice.example/BFApi/AdvertisementApi/GetIndexBanner";	
	public static final String GET_AREAS = "https://api.farmservice.example/BFApi/AreasApi/GetAreas";
	
	public static final String KEY_TWOLINK = "html_key";//在不同模块间传递的链接key
	public static final String KEY_STATUS = "UpdateToken";//判断是否需要重新更新token
	public static final int UPDATETOKKENOK = 10;// 更新TOKEN成功
	 /**
	  * Host names without scheme or path. ZHENG2 is the host of HTML_PLANT, HTML_MYQUESTION and
	  * HTML_MYATTENTION, and ZHENG1 is the host of the other addresses.
	  */
	 public static final String ZHENG2 = "manager.farmservice.example";
	 public static final String ZHENG1 = "api.farmservice.example";

	public static final String ACTION_NETSTATE = "action_network";
	public static final String KEY_NETSTATE = "NetWorkState";

	public static final String ACTION_CITITY = "action_citity";
	public static final String KEY_CITITY = "citity";

	public static final String ACTION_UPDATETOKEN = "action_updatetoken";
	public static final String KEY_APPLYSTATE = "Apply";

	/**
	 * The four review states are Strings, so compare them with equals rather than ==.
	 */
	public static final String AUTHENTICATIONAPPROVE = "AuthenticationApprove";// 当前认证通过
	public static final String APPLYING = "Applying";// 当前待审核
	public static final String NOTAUTHENTICATIONAPPROVE = "NotAuthenticationApprove";// 当前未认证
	public static final String NOTAPPLY = "NotApply";// 当前未处于申请认证过程
}
