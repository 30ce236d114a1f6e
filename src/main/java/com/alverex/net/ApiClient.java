/*
 * Sends this SDK's startup, login, role, order, payment, crash and event calls to remote servers
 * through one shared HttpClient. Most calls use one of two styles. In the first, fields are
 * encrypted into json_data, signed together with the product code, and posted through
 * requestWithFailover, which walks the server list built by refreshServerList and remembers the
 * last server that answered. In the second, requestSdkApi or requestGateway add common version and
 * device fields to the caller's map, sign it and put it all in the URL query. The server list and
 * active index are instance state shared by every failover call, and the list is filled on first
 * use if it is still empty. Every public request method except fetchConfigPage wraps the raw
 * Response in an ApiResult.
 */
package com.alverex.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.game.apkverify.Check;
import com.quickjoy.lib.jkhttp.HttpClient;
import com.quickjoy.lib.jkhttp.Parameter;
import com.quickjoy.lib.jkhttp.Request;
import com.quickjoy.lib.jkhttp.Response;
import com.alverex.User;
import com.alverex.entity.GameRoleInfo;
import com.alverex.entity.LevelNode;
import com.alverex.entity.OrderInfo;
import com.alverex.entity.UserInfo;
import com.alverex.ex.ExUtils;
import com.alverex.utility.AppConfig;
import com.alverex.utility.ByteEncoder;
import com.alverex.utility.DataEncryptor;
import com.alverex.utility.DeviceInfo;
import com.alverex.utility.SdkUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * The single client used by every request in this class; the constructor gives it connect and
     * read timeouts of 5000 each, which bound every attempt made in the failover loop.
     */
    protected HttpClient httpClient = null;
    /**
     * Position in serverUrls of the server that last gave a usable response. It is stored already
     * reduced modulo the list size, and each failover call starts its search there, so a server
     * that worked is tried first next time.
     */
    private int activeServerIndex = 0;
    /**
     * Ordered base URLs for the failover calls. refreshServerList puts the fetched servers first
     * and the configured ones after them; each request path is appended to one of these bases.
     */
    private List<String> serverUrls = new ArrayList<>();

    public ApiClient() {
        httpClient = new HttpClient.Builder()
                .connectTimeout(5000)
                .readTimeout(5000)
                .build();
    }

    /**
     * Tries the servers one after another, starting at activeServerIndex, and returns the first
     * response that has a success status and also builds an ApiResult without throwing. With 3
     * servers and a starting index of 1, it tries index 1, then 2, then 3 % 3 = 0; at 4 % 3 = 1
     * the loop ends, so each server is tried once. If none succeeds, it throws an exception
     * wrapping the last exception caught.
     */
    private Response requestWithFailover(String apiUrl, RequestParam[] params)
            throws Exception {
        Response res = null;
        Exception ex = null;
        boolean successRes = false;

        // The list is filled on the first call. After the refresh it must hold at least one URL,
        // because the index is reduced modulo its size just below.
        if (this.serverUrls.size() == 0) {
            refreshServerList();
        }
        int currentServerIndex = activeServerIndex;
        do {
            String requestUrl = serverUrls.get(currentServerIndex % serverUrls.size()) + apiUrl;
            try {
                Parameter.Builder paramBuild = new Parameter.Builder();
                // Only entries 0 to 2 are read, so every caller passes sign, product_code and
                // json_data in that order. A shorter array throws inside the try, and that counts
                // as the server failing.
                for (int i = 0; i < 3; i++) {
                    paramBuild.addParameter(params[i].key, params[i].value);

                }
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .parameter(paramBuild.build())
                        .post()
                        .build();
                res = httpClient.newCall(request).excute();
                // A non-success status records no exception. It only leaves successRes false, so
                // the loop moves on to the next server.
                if (res.isSuccessful()) {
                    try {
                        // The ApiResult built here serves only as a parse check and is thrown
                        // away. Each public caller builds its own ApiResult from the same res.
                        new ApiResult<JSONObject>(res);
                        successRes = true;
                    } catch (Exception e) {
                        // response could not be parsed, try the next server
                    }
                }
            } catch (Exception e) {
                // Only the latest failure is kept. It becomes the cause of the exception thrown
                // after every server has failed.
                ex = e;
            }

            if (successRes == true) {
                // Saving the reduced index means the next call begins with this server instead of
                // the one that failed before it.
                activeServerIndex = currentServerIndex % serverUrls.size();
                break;
            }

            currentServerIndex++;
        } while (currentServerIndex != activeServerIndex
                && currentServerIndex % serverUrls.size() != activeServerIndex);
        // This is reached only when all servers were tried without success; the exception thrown
        // wraps the last one recorded.
        if (successRes == false) throw new Exception(ex);
        return res;
    }

    /**
     * Builds the event URL with every field in the query string and sends it as a POST with no
     * body parameters; the raw Response is returned. It builds the same URL as sendEvent.
     */
    private Response postEvent(Context context,String eventCode ,String eventParams ) throws Exception {
        String productCode = AppConfig.getInstance().getProductCode();
        String postUrl;
        // The device id is left out only when all three hold: external storage read is denied,
        // phone state read is denied, and eventCode equals the fixed startup literal. If either
        // permission is granted, or the event is any other code, the device id is sent.
        boolean hideDeviceId = ContextCompat.checkSelfPermission(context,  Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && eventCode.equals("程序启动");
        if(hideDeviceId){
            // The base comes from the "dataPut" config value, with no fallback host here. The
            // event code and params go through the one-argument URLEncoder.encode, which uses the
            // platform default charset; the product code and channel are inserted without
            // encoding.
            postUrl = AppConfig.getInstance().getConfigValue("dataPut")
                    + "/msg/p?product_code="
                    + productCode
                    + "&device_id=&channel_code="
                    + AppConfig.getInstance().getChannelType()
                    +"&eventCode="
                    +URLEncoder.encode( eventCode)
                    +"&eventParams="
                    +URLEncoder.encode(eventParams);

        }else {
            postUrl = AppConfig.getInstance().getConfigValue("dataPut")
                    + "/msg/p?product_code="
                    + productCode
                    + "&device_id="
                    + DeviceInfo.getInstance(context).getDeviceId()
                    + "&channel_code="
                    + AppConfig.getInstance().getChannelType()
                    +"&eventCode="
                    + URLEncoder.encode(eventCode)
                    +"&eventParams="
                    +URLEncoder.encode(eventParams);
        }

        Request request = new Request.Builder()
                .url(postUrl )
                .post()
                .build();
        return httpClient.newCall(request).excute();
    }
    /**
     * Adds the common fields to the caller's map, which is changed in place and loses any earlier
     * values under the same keys, then signs it and sends everything as a GET query. isGateWay
     * picks between two fixed endpoints on the same host; reportUserAction passes false only for
     * "checkRealnamePay".
     */
    private Response requestSdkApi(Context context, String action,
                                   HashMap<String, String> params, boolean isGateWay) throws Exception {
        String productCode = AppConfig.getInstance().getProductCode();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

        params.put("productCode", productCode);
        params.put("action", action);
        params.put("channelCode", "" + AppConfig.getInstance().getChannelType());
        // The millisecond timestamp makes the signature differ between calls even when every other
        // field is the same.
        params.put("time", "" + System.currentTimeMillis());
        params.put("sdkVersion", AppConfig.getInstance().getSdkVersion());
        params.put("channelVersion", AppConfig.getInstance().getChannelSdkVersion());
        params.put("gameVersion", "" + SdkUtils.getGameVersion(context));
        params.put("deviceId", deviceInfo.getDeviceId());

        // The sign is computed before "sign" is put into the map, so it covers every other
        // parameter but not itself.
        String sign = SdkUtils.buildSign(params);
        params.put("sign", sign);
        Response response = null;
        if (isGateWay) {
            Request request = new Request.Builder()
                    .url(SdkUtils.buildUrl("http://sdkapi.quickapi.net/api/gateway", params))
                    .get()
                    .build();
            response = httpClient.newCall(request).excute();
        } else {
            Request request = new Request.Builder()
                    .url(SdkUtils.buildUrl("http://sdkapi.quickapi.net/api/getData", params))
                    .get()
                    .build();
            response = httpClient.newCall(request).excute();
        }
        return response;
    }

    /**
     * Adds the same common fields and signature as requestSdkApi, but the base URL is "dataPut"
     * plus /api/gateway, or a fixed host when "dataPut" is empty. isGet only picks GET or POST:
     * the signed parameters go in the URL query either way, and no body parameters are set for
     * POST.
     */
    private Response requestGateway(Context context, String action,
                                    HashMap<String, String> params, boolean isGet) throws Exception {
        String apiGatewayMainUrl = TextUtils.isEmpty(AppConfig.getInstance().getConfigValue("dataPut"))?"http://sdkreport.quickapi.net/api/gateway":AppConfig.getInstance().getConfigValue("dataPut")+"/api/gateway";
        String productCode = AppConfig.getInstance().getProductCode();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

        params.put("productCode", productCode);
        params.put("action", action);
        params.put("channelCode", "" + AppConfig.getInstance().getChannelType());
        params.put("time", "" + System.currentTimeMillis());
        params.put("sdkVersion", AppConfig.getInstance().getSdkVersion());
        params.put("channelVersion", AppConfig.getInstance().getChannelSdkVersion());
        params.put("gameVersion", "" + SdkUtils.getGameVersion(context));
        params.put("deviceId", deviceInfo.getDeviceId());

        String sign = SdkUtils.buildSign(params);
        params.put("sign", sign);
        Response response = null;

        String url = SdkUtils.buildUrl(apiGatewayMainUrl, params);
        if(isGet){
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
             response = httpClient.newCall(request).excute();
        }else {
            Request request = new Request.Builder()
                    .url(url)
                    .post()
                    .build();
            response = httpClient.newCall(request).excute();
        }
        return response;
    }

    /**
     * Builds the same signed gateway URL as requestGateway and returns it as a string without
     * sending anything. Like requestGateway, it adds the common fields and the sign to the
     * caller's map.
     */
    private static String buildGatewayUrl(Context context, String action,
                                          HashMap<String, String> params) {
        String apiGatewayMainUrl = TextUtils.isEmpty(AppConfig.getInstance().getConfigValue("dataPut"))?"http://sdkreport.quickapi.net/api/gateway":AppConfig.getInstance().getConfigValue("dataPut")+"/api/gateway";

        String productCode = AppConfig.getInstance().getProductCode();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

        params.put("productCode", productCode);
        params.put("action", action);
        params.put("channelCode", "" + AppConfig.getInstance().getChannelType());
        params.put("time", "" + System.currentTimeMillis());
        params.put("sdkVersion", AppConfig.getInstance().getSdkVersion());
        params.put("channelVersion", AppConfig.getInstance().getChannelSdkVersion());
        params.put("gameVersion", "" + SdkUtils.getGameVersion(context));
        params.put("deviceId", deviceInfo.getDeviceId());

        String sign = SdkUtils.buildSign(params);
        params.put("sign", sign);

        return SdkUtils.buildUrl(apiGatewayMainUrl, params);
    }

    /**
     * Rebuilds serverUrls from the configured API servers, then puts the servers fetched from a
     * per-product, per-channel page in front of them. activeServerIndex is not reset, so after a
     * refresh it points at whatever URL now sits at that position.
     */
    public final void refreshServerList() {
        serverUrls.clear();
        serverUrls.addAll(AppConfig.getInstance().getAPIServers());

        String serverApiConfig = AppConfig.getInstance().getServerIPConfigURL();
        // The remote list is fetched only when the config URL is non-empty and starts with "http".
        // Otherwise the configured servers are the whole list.
        if (TextUtils.isEmpty(serverApiConfig) || serverApiConfig.startsWith("http") == false) {
            return;
        }
        // The page address has the form base/productCode-channelType.html.
        String serverIPConfigUrl = serverApiConfig + "/"
                + AppConfig.getInstance().getProductCode()
                + "-" + AppConfig.getInstance().getChannelType()
                + ".html";
        try {
            Request request = new Request.Builder()
                    .url(serverIPConfigUrl)
                    .get()
                    .build();
            JSONArray jsArrServer = httpClient.newCall(request).excute().asJsonArray();
            // Walking the array backwards and inserting each entry at position 0 keeps the array's
            // order. For fetched [A, B] and configured [C]: i=1 gives [B, C], then i=0 gives [A,
            // B, C].
            for (int i = jsArrServer.length() - 1; i >= 0; i--) {
                String serverAPIUrl = jsArrServer.getString(i);
                serverUrls.add(0, serverAPIUrl);
            }
        } catch (Exception e) {
            // Any failure here is only logged. Entries inserted before the failure stay, and the
            // configured servers remain, so the failover calls still have a list to use.
            ExUtils.printThrowableInfo(e);
        }
    }

    /**
     * Gathers device details as typed values, encrypts them into json_data, signs product_code
     * together with json_data, and posts them to the init path through failover. Bluetooth MAC and
     * push token are always sent empty.
     */
    public final ApiResult<JSONObject> initSdk(Context ctx) throws Exception {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(ctx);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("os_language", deviceInfo.getOsLanguage());
        map.put("country_code", deviceInfo.getCountryCode());
        map.put("ismobiledevice", deviceInfo.isMobileDevice());
        map.put("imei", deviceInfo.getImei());
        map.put("imsi", deviceInfo.getImsi());
        map.put("wifimac", deviceInfo.getWifiMac());
        map.put("bluetooth_mac", "");
        map.put("gameName", SdkUtils.getAppName(ctx));
        map.put("push_token", "");
        map.put("is_jailbroken", deviceInfo.isJailbroken());

        // Encryption must come first, because the signature covers the encrypted json_data string
        // rather than the plain map.
        String json_data = DataEncryptor.encryptParams(ctx, map);
        String productCode = AppConfig.getInstance().getProductCode();
        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        mapSign.put("json_data", json_data);
        String sign = DataEncryptor.sign(mapSign);

        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v1/api/init", params);
        return new ApiResult<JSONObject>(res);
    }

    /**
     * Reports an app run as one flat string map through a GET on the gateway's "run" action,
     * without encryption. Values joined to an empty string become text, and a null there is sent
     * as the word null; wifimac and gameName are put as returned.
     */
    public final ApiResult<JSONObject> reportAppRun(Context ctx) throws Exception {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(ctx);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("os_language", "" + deviceInfo.getOsLanguage());
        map.put("country_code", "" + deviceInfo.getCountryCode());
        map.put("ismobiledevice", "" + deviceInfo.isMobileDevice());
        map.put("imei", "" + deviceInfo.getImei());
        map.put("imsi", "" + deviceInfo.getImsi());
        map.put("wifimac", deviceInfo.getWifiMac());
        map.put("bluetooth_mac", "");
        map.put("push_token", "");
        map.put("is_jailbroken", "" + deviceInfo.isJailbroken());
        map.put("channel_code", "" + AppConfig.getInstance().getChannelType());
        map.put("platform", "1");
        map.put("device_id", "" + deviceInfo.getDeviceId());
        map.put("device_os", "" + deviceInfo.getDeviceOs());
        map.put("device_os_v", "" + deviceInfo.getOsVersion());
        map.put("device_name", "" + deviceInfo.getDeviceName());
        // An empty or null mid is sent as "0".
        map.put("mid", TextUtils.isEmpty(deviceInfo.getMid()) == true ? "0" : deviceInfo.getMid());
        map.put("gameName", SdkUtils.getGameName(ctx));
        map.put("sdk_v", AppConfig.getInstance().getSdkVersion());
        map.put("sdk_sub_v", AppConfig.getInstance().getSdkSubVersion());
        map.put("channel_sdk_v", AppConfig.getInstance().getChannelSdkVersion());
        map.put("product_v", "" + AppConfig.getInstance().getProductVersionCode());
        map.put("session_id", "" + AppConfig.getInstance().getSessionID());
        // The debug flag is sent as "1" or "0".
        map.put("debug", AppConfig.getInstance().getDebugMode() == true ? "1" : "0");
        map.put("screen_height", "" + deviceInfo.getScreenHeight());
        map.put("screen_width", "" + deviceInfo.getScreenWidth());
        map.put("dpi", "" + deviceInfo.getDpi());
        map.put("net_type", "" + AppConfig.getInstance().getNetType());
        // requestGateway later puts its own "time" under the same key, so this value is replaced
        // before signing.
        map.put("time", "" + System.currentTimeMillis());
        map.put("package_name", ctx.getPackageName());
        map.put("sign_md5", "" + SdkUtils.getSignMd5(ctx));

        Response res = requestGateway(ctx, "run", map,true );
        return new ApiResult<JSONObject>(res);
    }

    /**
     * Fetches a fixed config page built from the product code and channel as a plain GET, with no
     * signing and no failover. The raw Response is returned for the caller to parse.
     */
    public final Response fetchConfigPage() throws Exception {
        String realNameConfig = "http://configcdn.quickapi.net/"
                + AppConfig.getInstance().getProductCode() + "/"
                + AppConfig.getInstance().getChannelType()
                + ".html";
        Request request = new Request.Builder()
                .url(realNameConfig)
                .get()
                .build();
        return httpClient.newCall(request).excute();
    }

    /**
     * Sends a login for server-side checking. It adds APK certificate and signing details when the
     * native check library file is present in the app's native library directory, and placeholders
     * when it is not. Then it encrypts the map, signs it and posts it through failover to the v2
     * checkLogin path.
     */
    public final ApiResult<JSONObject> checkLogin(Context ctx, String uid,
                                                  String user_name, String token) throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("uid", uid);
        map.put("user_name", user_name);
        map.put("token", token);
        String check_time = String.valueOf(System.currentTimeMillis());
        map.put("check_time", check_time);
        File nativeCheck = new File(ctx.getApplicationInfo().nativeLibraryDir + File.separator + "libqkcheck.so");
        if (nativeCheck.exists()) {

            try {
                // The characteristic is computed from uid joined with the same check_time string
                // that is also sent in the map.
                String certificates = Check.getAPKCharacteristic(ctx, uid + check_time);
                // Left-pads the value with '0' to 32 characters: a 28-character value gets 4
                // zeros. A value of 32 or more characters gives a padLength of zero or less, so
                // the loop adds nothing.
                int padLength = 32 - certificates.length();
                String padding = "";
                for (int i = 0; i < padLength; i++) {
                    padding = padding + "0";
                }
                certificates = padding + certificates;
                map.put("certificates", certificates);
                // Indexes 0 to 3 of the returned array are sent as subject, issuer, MD5 and SHA-1
                // respectively.
                String[] signInfo = Check.getSignInfo(ctx);
                map.put("signSubject", signInfo[0]);
                map.put("signIssuer", signInfo[1]);
                map.put("signMd5", signInfo[2]);
                map.put("sign_sha1", signInfo[3]);
            } catch (Exception e) {
                // On failure the exception is only logged and the request still goes out. The map
                // then lacks the certificates and sign fields that were not yet put, while uid,
                // token and check_time remain.
                Log.e("BaseLib", e.toString());
            }
        } else {
            map.put("certificates", "null");
            map.put("signSubject", "");
            map.put("signIssuer", "");
            map.put("signMd5", "");
            map.put("sign_sha1", "");
        }
        String json_data = DataEncryptor.encryptParams(ctx, map);
        String productCode = AppConfig.getInstance().getProductCode();
        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        mapSign.put("json_data", json_data);
        String sign = DataEncryptor.sign(mapSign);

        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v2/users/checkLogin", params);
        return new ApiResult<JSONObject>(res);
    }

    /**
     * Sends role details as plain camelCase fields through requestSdkApi on the gateway endpoint
     * with action "role". Unlike updateGameRoleInfo, there is no encryption and no failover.
     */
    public final ApiResult<JSONObject> reportRole(Context ctx, String uid, String user_name, GameRoleInfo roleInfo)
            throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        map.put("username", user_name);
        map.put("serverID", roleInfo.getServerID());
        map.put("serverName", roleInfo.getServerName());
        map.put("gameRoleName", roleInfo.getGameRoleName());
        map.put("gameRoleID", roleInfo.getGameRoleID());
        map.put("gameRoleBalance", roleInfo.getGameBalance());
        map.put("vipLevel", roleInfo.getVipLevel());
        map.put("gameRoleLevel", roleInfo.getGameRoleLevel());
        map.put("partyName", roleInfo.getPartyName());

        map.put("partyId", roleInfo.getPartyId());
        map.put("roleCreateTime", roleInfo.getRoleCreateTime());
        map.put("gameRoleGender", roleInfo.getGameRoleGender());
        map.put("gameRolePower", roleInfo.getGameRolePower());
        map.put("partyRoleId", roleInfo.getPartyRoleId());
        map.put("partyRoleName", roleInfo.getPartyRoleName());

        map.put("professionId", roleInfo.getProfessionId());
        map.put("profession", roleInfo.getProfession());

        Response res = requestSdkApi(ctx, "role", map,true);

        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> reportUserAction(
            Context ctx,
            UserInfo userInfo,
            String actionName) throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        // The age is turned into text. realStatus is taken from getRealName.
        map.put("uid", userInfo.getUID());
        map.put("realStatus", userInfo.getRealName());
        map.put("age", "" + userInfo.getAge());
        // Only the exact name "checkRealnamePay" is sent to the data endpoint. Any other
        // actionName is passed unchanged as the action on the gateway endpoint.
        if (actionName.equals("checkRealnamePay")) {
            //实名付费校验与action定义不一样ισ(*/ω＼*)υ
           Response res= requestSdkApi(ctx, "checkRealnamePay", map,false );
            return new ApiResult<JSONObject>(res);

        } else {
            Response res = requestSdkApi(ctx, actionName, map ,true);
            return new ApiResult<JSONObject>(res);
        }

    }

    /**
     * 上传角色信息
     */
    @Deprecated
    public final ApiResult<JSONObject> updateGameRoleInfo(Context ctx,
                                                          String uid, String userName, String token, GameRoleInfo roleInfo)
            throws Exception {
        // Posts role details with snake_case keys plus the login token. They are encrypted and
        // signed over product_code and json_data, then sent through failover, unlike the
        // gateway-based reportRole.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("uid", uid);
        map.put("user_name", userName);
        map.put("token", token);
        map.put("server_id", roleInfo.getServerID());
        map.put("server_name", roleInfo.getServerName());
        map.put("game_role_name", roleInfo.getGameRoleName());
        map.put("game_role_id", roleInfo.getGameRoleID());
        map.put("game_role_balance", roleInfo.getGameBalance());
        map.put("vip_level", roleInfo.getVipLevel());
        map.put("game_role_level", roleInfo.getGameRoleLevel());
        map.put("party_name", roleInfo.getPartyName());

        String json_data = DataEncryptor.encryptParams(ctx, map);
        String productCode = AppConfig.getInstance().getProductCode();
        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        mapSign.put("json_data", json_data);
        String sign = DataEncryptor.sign(mapSign);

        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v1/users/updateGameRoleInfo",
                params);

        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> reportScenario(Context ctx,
                                                      String uid,
                                                      String userName, GameRoleInfo roleInfo,
                                                      String sceneName, LevelNode type, String desc) throws Exception {
        // Sends a scenario event as a GET on the gateway's "gamescenario" action. The LevelNode is
        // sent as its toString() text, so type must be non-null.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        map.put("username", userName);
        map.put("serverID", roleInfo.getServerID());
        map.put("serverName", roleInfo.getServerName());
        map.put("gameRoleName", roleInfo.getGameRoleName());
        map.put("gameRoleID", roleInfo.getGameRoleID());

        map.put("vipLevel", roleInfo.getVipLevel());
        map.put("gameRoleLevel", roleInfo.getGameRoleLevel());
        map.put("gameRoleBalance", roleInfo.getGameBalance());
        map.put("sceneName", sceneName);
        map.put("type", type.toString());
        map.put("desc", desc);

        Response res= requestGateway(ctx,"gamescenario",map, true);
        return new ApiResult<JSONObject>(res);
    }

    /**
     * 聊天过滤
     */
    public final ApiResult<JSONObject> checkChatMessage(Context ctx,
                                                        String uid, String user_name, GameRoleInfo roleInfo,
                                                        String message) throws Exception {
        // Sends a chat message with role context as a GET on the gateway's "chatfilter" action for
        // filtering, and returns the server's answer.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        map.put("username", user_name);
        map.put("serverID", roleInfo.getServerID());
        map.put("serverName", roleInfo.getServerName());
        map.put("gameRoleName", roleInfo.getGameRoleName());
        map.put("gameRoleID", roleInfo.getGameRoleID());
        map.put("gameRoleBalance", roleInfo.getGameBalance());
        map.put("vipLevel", roleInfo.getVipLevel());
        map.put("gameRoleLevel", roleInfo.getGameRoleLevel());
        map.put("partyName", roleInfo.getPartyName());
        // The message bytes are taken in the platform default charset and then passed through
        // ByteEncoder, so the raw text never appears in the query.
        map.put("message", ByteEncoder.encode(message.getBytes()));

        Response res= requestGateway(ctx,"chatfilter",map, true );
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> submitOrder(Context ctx,
                                                   String uid, String user_name, String token,
                                                   OrderInfo orderInfo, GameRoleInfo roleInfo,
                                                   String payParams) throws Exception {
        // Places an order. The order fields, the pay params and an encoded copy of the role info
        // are encrypted and signed together, then posted through failover to the order path.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("uid", uid);
        map.put("user_name", user_name);
        map.put("token", token);
        map.put("goods_id", orderInfo.getGoodsID());
        map.put("goods_name", orderInfo.getGoodsName());
        map.put("goods_desc", orderInfo.getGoodsDesc());
        map.put("cp_order_id", orderInfo.getCpOrderID());
        map.put("price", orderInfo.getPrice());
        map.put("count", orderInfo.getCount());
        map.put("amount", orderInfo.getAmount());
        map.put("callback_url", orderInfo.getCallbackUrl());
        map.put("extras_params", orderInfo.getExtrasParams());
        map.put("external_params", orderInfo.getExternalParams());
        // Role info is built as its own JSON object, turned into a string and ByteEncoder-encoded.
        // It then travels as one field, game_role_info, inside the encrypted payload.
        JSONObject objRoleInfo = new JSONObject();
        objRoleInfo.put("server_id", roleInfo.getServerID());
        objRoleInfo.put("server_name", roleInfo.getServerName());
        objRoleInfo.put("game_role_name", roleInfo.getGameRoleName());
        objRoleInfo.put("game_role_id", roleInfo.getGameRoleID());
        objRoleInfo.put("game_role_balance", roleInfo.getGameBalance());
        objRoleInfo.put("vip_level", roleInfo.getVipLevel());
        objRoleInfo.put("game_role_level", roleInfo.getGameRoleLevel());
        objRoleInfo.put("party_name", roleInfo.getPartyName());
        map.put("game_role_info",
                ByteEncoder.encode(objRoleInfo.toString().getBytes()));
        map.put("pay_params", payParams);

        String json_data = DataEncryptor.encryptParams(ctx, map);
        String productCode = AppConfig.getInstance().getProductCode();
        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        mapSign.put("json_data", json_data);
        String sign = DataEncryptor.sign(mapSign);

        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v1/order/orderpay", params);
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> payWithYsdkCoins(
            Context ctx, String openid,
            String openkey, String pay_token,
            String appid, String ts,
            String pf, String pfkey,
            String zoneid, String usertype) throws Exception {
        // Forwards the nine caller-supplied payment fields as given. They are encrypted and signed
        // over product_code and json_data, then posted through failover to the v2 ysdkCoins path.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("openid", openid);
        map.put("openkey", openkey);
        map.put("pay_token", pay_token);
        map.put("appid", appid);
        map.put("ts", ts);
        map.put("pf", pf);
        map.put("pfkey", pfkey);
        map.put("zoneid", zoneid);
        map.put("usertype", usertype);
        String json_data = DataEncryptor.encryptParams(ctx, map);

        String productCode = AppConfig.getInstance().getProductCode();
        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        mapSign.put("json_data", json_data);
        String sign = DataEncryptor.sign(mapSign);

        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v2/order/ysdkCoins", params);
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> queryYsdkPayment(Context ctx,
                                                        String order_id,
                                                        String openid,
                                                        String openkey,
                                                        String pf,
                                                        String pfkey,
                                                        String zoneid,
                                                        String usertype) throws Exception {
        // Asks about an existing order by order_id with the same account fields, using the same
        // encrypt, sign and failover flow as payWithYsdkCoins.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("order_id", order_id);
        map.put("openid", openid);
        map.put("openkey", openkey);
        map.put("pf", pf);
        map.put("pfkey", pfkey);
        map.put("zoneid", zoneid);
        map.put("usertype", usertype);
        String json_data = DataEncryptor.encryptParams(ctx, map);

        String productCode = AppConfig.getInstance().getProductCode();
        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        mapSign.put("json_data", json_data);
        String sign = DataEncryptor.sign(mapSign);

        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v2/order/ysdkPays", params);
        return new ApiResult<JSONObject>(res);
    }

    @Deprecated
    private ApiResult<JSONObject> postCrashData(Context ctx,
                                                String uid,
                                                String user_name,
                                                String roleName,
                                                String eType,
                                                String eTrace,
                                                String eNum,
                                                String crashNode,
                                                String isCrash
    ) throws Exception {
        // Crash report sent through the encrypted failover path. Its values are taken as returned
        // from DeviceInfo rather than turned into text first.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("uid", uid);
        map.put("user_name", user_name);
        map.put("roleName", roleName);
        map.put("eType", eType);
        map.put("eTrace", eTrace);
        map.put("eNum", eNum);
        map.put("crashMem", DeviceInfo.getInstance(ctx).getCrashMemory());
        map.put("crashNode", crashNode);
        map.put("totalMem", DeviceInfo.getInstance(ctx).getTotalMemory());
        map.put("cpuName", DeviceInfo.getInstance(ctx).getCpuName());
        map.put("isCrash", isCrash);

        String json_data = DataEncryptor.encryptParams(ctx, map);
        String productCode = AppConfig.getInstance().getProductCode();
        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        mapSign.put("json_data", json_data);
        String sign = DataEncryptor.sign(mapSign);

        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v2/users/postCrashData", params);
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> reportCrash(Context ctx,
                                                   String uid,
                                                   String user_name,
                                                   String roleId,
                                                   String roleName,
                                                   String eType,
                                                   String eTrace,
                                                   String crashNode,
                                                   String isCrash) throws Exception {
        // Sends a crash report through requestGateway with isGet false, so it is a POST whose
        // parameters are still carried in the URL query. Numeric device values are turned into
        // text, and the trace is encoded like a chat message.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        map.put("username", user_name);
        map.put("gameRoleName", roleName);
        map.put("gameRoleID", roleId);
        map.put("cpuName", DeviceInfo.getInstance(ctx).getCpuName());
        map.put("netType", "" + AppConfig.getInstance().getNetType());
        map.put("deviceName", DeviceInfo.getInstance(ctx).getDeviceName());
        map.put("deviceOsVersion", DeviceInfo.getInstance(ctx).getOsVersion());
        map.put("screenHeight", "" + DeviceInfo.getInstance(ctx).getScreenHeight());
        map.put("screenWidth", "" + DeviceInfo.getInstance(ctx).getScreenWidth());
        map.put("batteryLevel", "" + SdkUtils.getBatteryLevel(ctx));
        map.put("sdMem", "" + SdkUtils.getSdTotalMemory());
        map.put("sdAvailableMem", "" + SdkUtils.getSdAvailableMemory());
        map.put("totalMem", "" + DeviceInfo.getInstance(ctx).getTotalMemory());
        map.put("crashMem", "" + DeviceInfo.getInstance(ctx).getCrashMemory());
        map.put("crashNode", crashNode);
        map.put("eType", eType);
        // The trace bytes use the platform default charset before encoding, and eTrace must be
        // non-null.
        map.put("eTrace", ByteEncoder.encode(eTrace.getBytes()));
        map.put("isCrash", isCrash);
        Response res = requestGateway(ctx,"crash",map,false );
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> reportOnline(Context ctx) throws Exception {
        // Reads the user from the shared User singleton. When no user info is present, "default"
        // is sent as both uid and username so the report still goes out.
        UserInfo userInfo = User.getInstance().getUserInfo();
        HashMap<String, String> map = new HashMap<String, String>();
        if (userInfo != null) {
            map.put("uid", userInfo.getUID());
            map.put("username", userInfo.getUserName());
        } else {
            map.put("uid", "default");
            map.put("username", "default");
        }

        Response res = requestGateway(ctx,"online",map ,true );
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> checkVersion(Context ctx)
            throws Exception {
        String productCode = AppConfig.getInstance().getProductCode();
        // The encrypted payload is built from an empty map. The sign covers only product_code
        // here, because json_data is not put into mapSign, unlike postSignedRequest.
        HashMap<String, Object> map = new HashMap<String, Object>();
        String json_data = DataEncryptor.encryptParams(ctx, map);

        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        String sign = DataEncryptor.sign(mapSign);
        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v2/users/checkVersion", params);
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> getRoleData(Context ctx,
                                                   String uid,
                                                   String gameRoleId) throws Exception {
        String productCode = AppConfig.getInstance().getProductCode();
        // uid and game_role_id are encrypted into json_data, but the sign again covers only
        // product_code before the failover post.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("uid", uid);
        map.put("game_role_id", gameRoleId);

        String json_data = DataEncryptor.encryptParams(ctx, map);

        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        String sign = DataEncryptor.sign(mapSign);
        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v2/users/getRoleData", params);
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> getDeviceUser(Context ctx) throws Exception {
        String productCode = AppConfig.getInstance().getProductCode();
        // The same empty encrypted payload and product_code-only sign as checkVersion, posted to
        // the getdeviceuser path.
        HashMap<String, Object> map = new HashMap<String, Object>();
        String json_data = DataEncryptor.encryptParams(ctx, map);
        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        String sign = DataEncryptor.sign(mapSign);
        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v2/users/getdeviceuser", params);
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> bindPlatformUser(Context ctx,
                                                        String uid,
                                                        String platformUid,
                                                        String platformChannel) throws Exception {
        String productCode = AppConfig.getInstance().getProductCode();
        // Encrypts the uid and the platform account pair. The sign covers only product_code, and
        // the request is posted through failover to bindPlatformUser.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("uid", uid);
        map.put("platform_uid", platformUid);
        map.put("platform_channel", platformChannel);

        String json_data = DataEncryptor.encryptParams(ctx, map);

        HashMap<String, String> mapSign = new HashMap<String, String>();
        mapSign.put("product_code", productCode);
        String sign = DataEncryptor.sign(mapSign);
        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover("/v2/users/bindPlatformUser", params);
        return new ApiResult<JSONObject>(res);
    }



    public final ApiResult<JSONObject> postSignedRequest(Context ctx,
                                                         String api,
                                                         HashMap<String, Object> paramsMap)
            throws Exception {
        // Generic form of the encrypted failover call: api is a path appended to each server base
        // URL, and paramsMap is encrypted as given. The sign covers both product_code and
        // json_data.
        String json_data = DataEncryptor.encryptParams(ctx, paramsMap);
        String productCode = AppConfig.getInstance().getProductCode();
        HashMap<String, String> signData = new HashMap<String, String>();
        signData.put("product_code", productCode);
        signData.put("json_data", json_data);
        String sign = DataEncryptor.sign(signData);
        RequestParam[] params = new RequestParam[]{
                new RequestParam("sign", sign),
                new RequestParam("product_code", productCode),
                new RequestParam("json_data", json_data)};
        Response res = requestWithFailover(api, params);
        return new ApiResult<JSONObject>(res);
    }

    public final ApiResult<JSONObject> sendEvent(Context ctx, String eventId,
                                                 String eventParams) throws Exception {
        // Builds the same event URL as postEvent, including the rule for leaving out the device
        // id, and posts it directly without failover. The response is wrapped in an ApiResult.
        String productCode = AppConfig.getInstance().getProductCode();
        String postUrl;
        boolean hideDeviceId = ContextCompat.checkSelfPermission(ctx,  Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && eventId.equals("程序启动");
        if(hideDeviceId){
            postUrl = AppConfig.getInstance().getConfigValue("dataPut")
                    + "/msg/p?product_code="
                    + productCode
                    + "&device_id=&channel_code="
                    + AppConfig.getInstance().getChannelType()
                    +"&eventCode="
                    +URLEncoder.encode( eventId)
                    +"&eventParams="
                    +URLEncoder.encode(eventParams);

        }else {
             postUrl = AppConfig.getInstance().getConfigValue("dataPut")
                    + "/msg/p?product_code="
                    + productCode
                    + "&device_id="
                    + DeviceInfo.getInstance(ctx).getDeviceId()
                    + "&channel_code="
                    + AppConfig.getInstance().getChannelType()
                    +"&eventCode="
                    + URLEncoder.encode(eventId)
                    +"&eventParams="
                    +URLEncoder.encode(eventParams);
        }

        Request request = new Request.Builder()
                .url(postUrl )
                .post()
                .build();
        Response res = httpClient.newCall(request).excute();
        return new ApiResult<JSONObject>(res);
    }
}
