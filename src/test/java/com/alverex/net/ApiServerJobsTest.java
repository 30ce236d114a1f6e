/*
 * Tests the API calls that POST signed, encrypted data to the configured API servers, with a local
 * test server answering. Each call test goes through posted, which checks what arrived and what
 * came back, then returns the decrypted json_data so the test can check its fields. The last three
 * tests load other settings to check how a server is chosen: the server list from an http
 * serverIPConfigURL, skipping servers that fail, and an exception once every server is down.
 */
package com.alverex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alverex.entity.OrderInfo;
import com.quickjoy.lib.jkhttp.HttpClient;
import com.quickjoy.lib.jkhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

/** The jobs that POST sign, product_code and json_data to the API servers, and their failover. */
public class ApiServerJobsTest extends JobTestBase {

    /** Checks what reached the stand-in and the answer that came back; gives the decrypted json_data. */
    private JSONObject posted(String path, ApiResult<JSONObject> result) throws Exception {
        SdkServer.Received received = server.getLastRequest();
        assertEquals(path, received.getPath());
        assertEquals("POST", received.getMethod());
        assertEquals("demo", received.getParams().get("product_code"));
        assertTrue(result.isSuccess());
        // The answer's data must carry the same json_data that was posted. This ties the answer to
        // this exact request.
        assertEquals(received.getParams().get("json_data"), result.getData().getString("json_data"));
        JSONObject sent = decrypt(received.getParams().get("json_data"));
        // Every encrypted payload must carry the device id from the test context.
        assertEquals("device-1", sent.getString("device_id"));
        return sent;
    }

    @Test
    public void initSdkSendsSignedDeviceFields() throws Exception {
        JSONObject sent = posted("/v1/api/init", new ApiClient().initSdk(context));
        // For init, the sign must match one computed over every posted parameter, including
        // json_data.
        assertEquals(expectedSign(server.getLastRequest().getParams()), server.getLastRequest().getParams().get("sign"));
        assertTrue(sent.has("os_language"));
        // Expects false here, since no su file is found in the four system folders on the test
        // machine.
        assertEquals(false, sent.getBoolean("is_jailbroken"));
    }

    @Test
    public void checkLoginWithoutNativeCheck() throws Exception {
        JSONObject sent = posted("/v2/users/checkLogin", new ApiClient().checkLogin(context, "u1", "ann", "t0k"));
        assertEquals("u1", sent.getString("uid"));
        assertEquals("t0k", sent.getString("token"));
        // certificates was sent as a JSON null, which getString reads back as "null". signMd5 is
        // "" because the test app has no signing certificate.
        assertEquals("null", sent.getString("certificates"));
        assertEquals("", sent.getString("signMd5"));
    }

    @Test
    public void updateGameRoleInfo() throws Exception {
        JSONObject sent = posted("/v1/users/updateGameRoleInfo",
                new ApiClient().updateGameRoleInfo(context, "u1", "ann", "t0k", role()));
        assertEquals("s1", sent.getString("server_id"));
        assertEquals("Hero", sent.getString("game_role_name"));
    }

    @Test
    public void submitOrderCarriesRoleAsBase64Json() throws Exception {
        OrderInfo order = new OrderInfo();
        order.setCpOrderID("cp-9");
        // Only the order id and amount are set, so price and count are still 0 when the order is
        // sent.
        order.setAmount(6.0);
        JSONObject sent = posted("/v1/order/orderpay",
                new ApiClient().submitOrder(context, "u1", "ann", "t0k", order, role(), "pay"));
        assertEquals("cp-9", sent.getString("cp_order_id"));
        assertEquals(6.0, sent.getDouble("amount"), 0);
        assertEquals("pay", sent.getString("pay_params"));
        // game_role_info travels as Base64 of the role's JSON, so it has to be decoded and parsed
        // before the role name can be read.
        assertEquals("Hero", new JSONObject(base64Decoded(sent.getString("game_role_info"))).getString("game_role_name"));
    }

    @Test
    public void payWithYsdkCoins() throws Exception {
        JSONObject sent = posted("/v2/order/ysdkCoins", new ApiClient().payWithYsdkCoins(
                context, "open", "key", "pt", "app", "1", "pf", "pfk", "z1", "qq"));
        assertEquals("open", sent.getString("openid"));
        assertEquals("z1", sent.getString("zoneid"));
    }

    @Test
    public void queryYsdkPayment() throws Exception {
        JSONObject sent = posted("/v2/order/ysdkPays", new ApiClient().queryYsdkPayment(
                context, "o-7", "open", "key", "pf", "pfk", "z1", "qq"));
        assertEquals("o-7", sent.getString("order_id"));
    }

    @Test
    public void checkVersionSignsProductCodeOnly() throws Exception {
        posted("/v2/users/checkVersion", new ApiClient().checkVersion(context));
        Map<String, String> params = new HashMap<>(server.getLastRequest().getParams());
        // json_data is removed before the check because the checkVersion sign covers only the
        // other parameters, unlike initSdk.
        params.remove("json_data");
        assertEquals(expectedSign(params), params.get("sign"));
    }

    @Test
    public void getRoleData() throws Exception {
        JSONObject sent = posted("/v2/users/getRoleData", new ApiClient().getRoleData(context, "u1", "r1"));
        assertEquals("r1", sent.getString("game_role_id"));
    }

    @Test
    public void getDeviceUser() throws Exception {
        posted("/v2/users/getdeviceuser", new ApiClient().getDeviceUser(context));
    }

    @Test
    public void bindPlatformUser() throws Exception {
        JSONObject sent = posted("/v2/users/bindPlatformUser",
                new ApiClient().bindPlatformUser(context, "u1", "p1", "wx"));
        assertEquals("p1", sent.getString("platform_uid"));
        assertEquals("wx", sent.getString("platform_channel"));
    }

    @Test
    public void postSignedRequestGoesToTheGivenApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // An Integer parameter passes through JSON as the number 3 and comes back through getInt.
        params.put("level", 3);
        JSONObject sent = posted("/v2/any/api", new ApiClient().postSignedRequest(context, "/v2/any/api", params));
        assertEquals(3, sent.getInt("level"));
    }

    @Test
    public void answerThatIsNotAJsonObjectIsRefused() throws Exception {
        try {
            // A GET of /demo-1.html returns a body that is not a JSON object, so the ApiResult
            // constructor must throw JSONException.
            new ApiResult<JSONObject>(new HttpClient.Builder().build().newCall(
                    new Request.Builder().url(server.getUrl() + "/demo-1.html").get().build()).excute());
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void listedServersComeFirstWhenTheConfigUrlIsHttp() throws Exception {
        // Port 0 lets the system pick a free port, so the two servers never clash.
        SdkServer listed = new SdkServer(0);
        server.setServerList(Arrays.asList(listed.getUrl()));
        try {
            // When serverIPConfigURL is an http URL, the client first GETs it (here /demo-1.html)
            // and then sends init to the server it lists, not to apiServers.
            loadSettings("apiServers=" + server.getUrl(), "serverIPConfigURL=" + server.getUrl());
            new ApiClient().initSdk(context);
            assertEquals("/demo-1.html", server.getLastRequest().getPath());
            assertEquals("/v1/api/init", listed.getLastRequest().getPath());

            // A host:port value without http is not fetched. Init then goes straight to
            // apiServers, and the listed server still has only its one earlier request.
            loadSettings("apiServers=" + server.getUrl(), "serverIPConfigURL=localhost:" + server.getPort());
            new ApiClient().initSdk(context);
            assertEquals("/v1/api/init", server.getLastRequest().getPath());
            assertEquals(1, listed.getRequests().size());
        } finally {
            // The extra server is stopped even when an assertion fails, so its port is not left
            // open.
            listed.stop();
        }
    }

    @Test
    public void serversThatFailArePassedOverAndTheAnsweringOneIsTriedFirst() throws Exception {
        // The trailing '#' turns any appended API path into a fragment. The request therefore
        // reaches /servers-1.html, whose body is not JSON, and that server counts as failed.
        String notJson = server.getUrl() + "/servers-1.html#";
        // The servers are listed in order: one with nothing listening, the one that does not give
        // JSON, and then a working one.
        loadSettings("apiServers=" + downUrl() + "," + notJson + "," + server.getUrl());
        ApiClient client = new ApiClient();
        client.checkVersion(context);
        client.checkVersion(context);
        long triedNotJson = server.getRequests().stream().filter(r -> r.getPath().equals("/servers-1.html")).count();
        // The second checkVersion does not go back to the failing server, so exactly one request
        // reached it. The client starts from the server that answered last time.
        assertEquals(1, triedNotJson);
        assertEquals("/v2/users/checkVersion", server.getLastRequest().getPath());
    }

    @Test
    public void everyServerDownThrowsAlsoAfterAWrap() throws Exception {
        SdkServer first = new SdkServer(0);
        int firstPort = first.getPort();
        loadSettings("apiServers=" + first.getUrl() + "," + server.getUrl());
        ApiClient client = new ApiClient();
        // The first server is stopped before any call, so the first getDeviceUser must fail over
        // to the second server.
        first.stop();
        client.getDeviceUser(context);
        server.stop();
        // The second server goes down and the first one comes back on the same port. The next call
        // has to wrap around from the end of the list to the start.
        first = new SdkServer(firstPort);
        client.getDeviceUser(context);
        first.stop();
        // With both servers down the call must throw. It runs on a daemon thread with a 30-second
        // limit, so a retry loop cannot hang the test, and ExecutionException carries whatever the
        // call threw.
        FutureTask<ApiResult<JSONObject>> allDown = new FutureTask<>(() -> client.getDeviceUser(context));
        Thread caller = new Thread(allDown);
        caller.setDaemon(true);
        caller.start();
        try {
            allDown.get(30, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException expected) {
        }
    }

    /**
     * Binds a free port and releases it right away, so the URL normally points at a port with
     * nothing listening and connections are refused.
     */
    private static String downUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }
}
