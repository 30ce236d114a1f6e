/*
 * Tests the calls that build their own URLs, by checking what the local test server received.
 * reached checks the host, path and method, the action, productCode, deviceId and sign, and that
 * the answer succeeded and echoed the action. Most reports are expected at the dataPut host;
 * reportOnline falls back to a fixed report host when dataPut is empty, and reportRole and
 * reportUserAction go to a fixed API host.
 */
package com.alverex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.alverex.User;
import com.alverex.entity.LevelNode;
import com.alverex.entity.UserInfo;
import com.quickjoy.lib.jkhttp.Response;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

import sdkserver.SdkServer;

/** The jobs that build their own URLs: the gateway, the SDK API host, the config page and the event endpoint. */
public class GatewayJobsTest extends JobTestBase {

    /** Checks host, path, method, action and sign of what reached the stand-in and the answer; gives its params. */
    private Map<String, String> reached(String host, String path, String method, String action,
                                        ApiResult<JSONObject> result) throws Exception {
        SdkServer.Received received = server.getLastRequest();
        assertEquals(host, received.getHost());
        assertEquals(path, received.getPath());
        assertEquals(method, received.getMethod());
        Map<String, String> params = received.getParams();
        assertEquals(action, params.get("action"));
        assertEquals("demo", params.get("productCode"));
        assertEquals("device-1", params.get("deviceId"));
        // The sign must match expectedSign over every parameter that was received.
        assertEquals(expectedSign(params), params.get("sign"));
        assertTrue(result.isSuccess());
        assertEquals(action, result.getData().getString("action"));
        return params;
    }

    private String dataPutHost() {
        // This is the Host value that reports are expected to carry: localhost with the test
        // server's port.
        return "localhost:" + server.getPort();
    }

    private static UserInfo user() {
        UserInfo user = new UserInfo();
        user.setUID("u1");
        user.setUserName("ann");
        user.setRealName("1");
        // Age is an int here but is expected on the wire as the text "20".
        user.setAge(20);
        return user;
    }

    @Test
    public void reportAppRunSendsDeviceFields() throws Exception {
        Map<String, String> params = reached(dataPutHost(), "/api/gateway", "GET", "run",
                new ApiClient().reportAppRun(context));
        assertEquals("device-1", params.get("device_id"));
        assertEquals("0", params.get("mid"));
        assertEquals("android", params.get("device_os"));
    }

    @Test
    public void reportCrashPostsTheTraceAsBase64() throws Exception {
        Map<String, String> params = reached(dataPutHost(), "/api/gateway", "POST", "crash",
                new ApiClient().reportCrash(context, "u1", "ann", "r1", "Hero", "NPE", "at Game.main", "boss", "1"));
        // The trace is sent Base64-encoded, so it has to be decoded before it can be compared.
        assertEquals("at Game.main", base64Decoded(params.get("eTrace")));
        assertEquals("r1", params.get("gameRoleID"));
    }

    @Test
    public void reportOnlineGoesToTheDefaultGatewayWithoutDataPut() throws Exception {
        // Emptying dataPut makes reportOnline use its fixed default host instead.
        loadSettings("dataPut=");
        User.getInstance().setUserInfo(null);
        Map<String, String> params = reached("sdkreport.quickapi.net", "/api/gateway", "GET", "online",
                new ApiClient().reportOnline(context));
        // With no user logged in, the uid is sent as "default".
        assertEquals("default", params.get("uid"));

        // Once a user is set, uid and username come from that UserInfo.
        User.getInstance().setUserInfo(user());
        params = reached("sdkreport.quickapi.net", "/api/gateway", "GET", "online",
                new ApiClient().reportOnline(context));
        assertEquals("u1", params.get("uid"));
        assertEquals("ann", params.get("username"));
        // The User singleton is reset so the logged-in user does not carry over into other tests.
        User.getInstance().setUserInfo(null);
    }

    @Test
    public void reportScenario() throws Exception {
        Map<String, String> params = reached(dataPutHost(), "/api/gateway", "GET", "gamescenario",
                new ApiClient().reportScenario(context, "u1", "ann", role(), "cave", LevelNode.SUCCESS, "won"));
        // The LevelNode constant is sent by its name.
        assertEquals("SUCCESS", params.get("type"));
        assertEquals("cave", params.get("sceneName"));
    }

    @Test
    public void checkChatMessageSendsTheMessageAsBase64() throws Exception {
        Map<String, String> params = reached(dataPutHost(), "/api/gateway", "GET", "chatfilter",
                new ApiClient().checkChatMessage(context, "u1", "ann", role(), "hello there"));
        assertEquals("hello there", base64Decoded(params.get("message")));
    }

    @Test
    public void reportRoleGoesToTheSdkApiHost() throws Exception {
        Map<String, String> params = reached("sdkapi.quickapi.net", "/api/gateway", "GET", "role",
                new ApiClient().reportRole(context, "u1", "ann", role()));
        assertEquals("Hero", params.get("gameRoleName"));
    }

    @Test
    public void reportUserActionSendsRealnamePayCheckToGetData() throws Exception {
        Map<String, String> params = reached("sdkapi.quickapi.net", "/api/gateway", "GET", "login",
                new ApiClient().reportUserAction(context, user(), "login"));
        assertEquals("20", params.get("age"));
        // The checkRealnamePay action goes to /api/getData, while other actions go to /api/gateway
        // on the same host.
        reached("sdkapi.quickapi.net", "/api/getData", "GET", "checkRealnamePay",
                new ApiClient().reportUserAction(context, user(), "checkRealnamePay"));
    }

    @Test
    public void fetchConfigPage() throws Exception {
        // This call gives back the raw Response rather than an ApiResult, so the body is parsed by
        // hand.
        Response response = new ApiClient().fetchConfigPage();
        SdkServer.Received received = server.getLastRequest();
        assertEquals("configcdn.quickapi.net", received.getHost());
        assertEquals("/demo/1.html", received.getPath());
        assertTrue(response.isSuccessful());
        assertTrue(new JSONObject(response.asString()).getBoolean("status"));
    }

    @Test
    public void sendEventHidesTheDeviceAtStartWithoutPermissions() throws Exception {
        // Without READ_PHONE_STATE the device_id is sent empty for this event code, and the answer
        // echoes eventParams.
        ApiResult<JSONObject> result = new ApiClient().sendEvent(context, "程序启动", "{\"a\":1}");
        SdkServer.Received received = server.getLastRequest();
        assertEquals("/msg/p", received.getPath());
        assertEquals("POST", received.getMethod());
        assertEquals("", received.getParams().get("device_id"));
        assertEquals("程序启动", received.getParams().get("eventCode"));
        assertEquals("{\"a\":1}", result.getData().getString("eventParams"));

        // Granting READ_PHONE_STATE through the Robolectric shadow makes the next event carry the
        // real device id and a channel_code of "1".
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        new ApiClient().sendEvent(context, "程序启动", "{}");
        assertEquals("device-1", server.getLastRequest().getParams().get("device_id"));
        assertEquals("1", server.getLastRequest().getParams().get("channel_code"));
    }
}
