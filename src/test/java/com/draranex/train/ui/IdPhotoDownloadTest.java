/*
 * Covers the identity photo and file download handlers of the web screen. A page call such as
 * autonymAli names the JavaScript function that later receives results. callCamera starts a camera
 * or gallery activity under a request code chosen by photo type and action. The result, delivered
 * with receiveResult, is read from a fixed file or a content URI, uploaded to the url in the call
 * and reported back to the page. downloadFile queues a DownloadManager request named from the
 * page's file name and type.
 */
package com.draranex.train.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.draranex.train.R;
import com.draranex.train.Stand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import contract.BridgeContract;
import storage.ImageStore;
import stubs.server.ApiServer;
import util.Base64Codec;

@RunWith(RobolectricTestRunner.class)
public class IdPhotoDownloadTest {
    private CommWebActivity web;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        Stand.server();
        // Resets the file provider so that each test starts with fresh photo file URIs.
        Stand.resetFileProvider();
        web = Robolectric.buildActivity(CommWebActivity.class, BridgeContract.buildWebIntent(
                RuntimeEnvironment.getApplication(), "https://app.example/id.html", "ID", "#000000", "#FFFFFF", null, 0))
                .setup().get();
        view = web.findViewById(R.id.bridgeWebView_comm_web);
        // Reports the page as loaded before each test, as a page would when it starts.
        page("webViewLoading", "{}");
    }

    /**
     * Idles the main looper after the call so posted handler work runs before the test checks.
     * Because the call goes through reflection, a handler that throws surfaces here as
     * InvocationTargetException.
     */
    private void page(String handler, String json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("AndroidBridge");
        Method invoke = bridge.getClass().getMethod("invoke", String.class, String.class, String.class);
        invoke.setAccessible(true);
        invoke.invoke(bridge, handler, Base64Codec.encode(json), "cb1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult camera(String type, String action) throws Exception {
        return camera(type, action, Stand.server().baseUrl() + "eas/c/idcard/upload");
    }

    private IntentForResult camera(String type, String action, String url) throws Exception {
        // The upload url and the body fields come from the page, so the body's idNo should reach
        // the server with the photo.
        page("callCamera", "{\"sessionId\":\"s1\",\"type\":\"" + type + "\",\"action\":\"" + action
                + "\",\"data\":{\"url\":\"" + url + "\",\"body\":{\"idNo\":\"110\"}}}");
        Stand.await(() -> shadowOf(web).peekNextStartedActivityForResult() != null);
        return shadowOf(web).getNextStartedActivityForResult();
    }

    /**
     * Type 1 is BufferedImage.TYPE_INT_RGB, an image without alpha that the JPEG writer accepts.
     */
    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, 1), "jpg", out);
        return out.toByteArray();
    }

    private String js() {
        String s = shadowOf(view).getLastEvaluatedJavascript();
        return s == null ? "" : s;
    }

    /**
     * Splits the evaluated call on double quotes. For a call like handle("idDone", "<payload>"),
     * args[1] is the handler name and args[3] is the Base64 payload, which is decoded with flag 0.
     * Any other shape gives an empty string.
     */
    private static String decoded(String js, String handler) {
        String[] args = js.split("\"");
        return args.length > 3 && args[1].equals(handler) ? new String(android.util.Base64.decode(args[3], 0)) : "";
    }

    @Test
    public void takeFrontPhotoIsUploadedAndCompletionReachesPage() throws Exception {
        // autonymAli names idDone as the function for completions, and the wait confirms the page
        // has been told of it.
        page("autonymAli", "{\"sysOrderId\":\"o1\",\"type\":\"1\",\"apiComplete\":\"idDone\"}");
        Stand.await(() -> js().contains("idDone"));
        // FRONT with TAKE uses request 258, an image capture intent and an output file ending in
        // front.jpg.
        IntentForResult cam = camera("FRONT", "TAKE");
        assertEquals(258, cam.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        assertTrue(out(cam).endsWith("front.jpg"));
        byte[] photo = jpeg(64, 40);
        // The photo is written to the front file before the result arrives, because the screen
        // reads it from there.
        Files.write(ImageStore.frontFile().toPath(), photo);
        // Counting uploads first means the test picks out this upload even if the server already
        // holds earlier ones.
        int before = Stand.server().uploads().size();
        shadowOf(web).receiveResult(cam.intent, Activity.RESULT_OK, null);
        Stand.await(() -> Stand.server().uploads().size() > before);
        Stand.await(() -> decoded(js(), "idDone").contains("fileUrl"));
        ApiServer.Upload up = Stand.server().uploads().get(before);
        assertEquals("eas/c/idcard/upload", up.path());
        assertEquals("110", up.fields().get("idNo"));
        // The screen adds a token field next to the page's body fields, and the photo bytes are
        // sent unchanged.
        assertNotNull(up.fields().get("token"));
        assertArrayEquals(photo, up.bytes());
        JSONObject answer = new JSONObject(decoded(js(), "idDone"));
        // The reported fileUrl is the server's files path plus the upload id and .jpg.
        assertEquals(Stand.server().baseUrl() + "files/" + up.id() + ".jpg", answer.getJSONObject("data").getString("fileUrl"));
    }

    @Test
    public void pickedHandPhotoLandsInItsSlotAndThumbnailReachesPage() throws Exception {
        // HAND with SELECT uses request 273 and a pick intent.
        IntentForResult pick = camera("HAND", "SELECT");
        assertEquals(273, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves these bytes when the screen opens the picked URI.
        shadowOf(web.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(400, 300)));
        int before = Stand.server().uploads().size();
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Stand.await(() -> js().contains("setThumbPic"));
        // The upload is compared with what the screen stored in the back file, not with the source
        // JPEG, and setThumbPic reports type 3 with a non-empty image.
        assertArrayEquals(Files.readAllBytes(ImageStore.backFile().toPath()), Stand.server().uploads().get(before).bytes());
        JSONObject thumb = new JSONObject(decoded(js(), "setThumbPic"));
        assertEquals("3", thumb.getString("type"));
        assertTrue(thumb.getString("image").length() > 0);
    }

    private static String out(IntentForResult cam) {
        return ((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
    }

    @Test
    public void eachSlotOpensItsRequestAndFile() throws Exception {
        Throwable[] crash = new Throwable[1]; // what would end the app on a device
        // The handler is set before the bad call and cleared before the assertion, so no failure
        // leaks into other tests.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        page("callCamera", "x"); // not JSON: dropped, the app goes on
        IntentForResult back = camera("BACK", "TAKE");
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertNull(crash[0]);
        // Together with the other tests, the codes are: FRONT TAKE 258, BACK TAKE 259, HAND TAKE
        // 260, FRONT SELECT 265, BACK SELECT 272 and HAND SELECT 273.
        assertEquals(259, back.requestCode);
        assertTrue(out(back).endsWith("sign.jpg"));
        IntentForResult hand = camera("HAND", "TAKE");
        assertEquals(260, hand.requestCode);
        assertTrue(out(hand).endsWith("hand.jpg"));
        assertEquals(265, camera("FRONT", "SELECT").requestCode);
        assertEquals(272, camera("BACK", "SELECT").requestCode);
    }

    @Test
    public void failedUploadSaysSo() throws Exception {
        // BACK with TAKE reads the sign file, so that file is written before the result. The
        // upload url points at a local port where the upload is expected to fail.
        IntentForResult cam = camera("BACK", "TAKE", "http://127.0.0.1:1/up");
        Files.write(ImageStore.signFile().toPath(), jpeg(8, 8));
        shadowOf(web).receiveResult(cam.intent, Activity.RESULT_OK, null);
        Stand.await(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadIsQueuedUnderPageNameAndBadNamesAreRefused() throws Exception {
        String url = Stand.server().baseUrl() + "files/v1.mp4";
        // The request's title is the page's fileName and fileType joined with a dot.
        page("downloadFile", "{\"downloadUrl\":\"" + url + "\",\"fileName\":\"lesson\",\"fileType\":\"mp4\"}");
        org.robolectric.shadows.ShadowDownloadManager dm = shadowOf((DownloadManager) web.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals(url, req.getUri().toString());
        assertEquals("lesson.mp4", req.getTitle().toString());
        // Each refused name throws IllegalArgumentException synchronously inside the handler, so
        // no further request is queued.
        for (String bad : new String[] {"", ".", ".."}) {
            try {
                page("downloadFile", "{\"downloadUrl\":\"" + url + "\",\"fileName\":\"" + bad + "\",\"fileType\":\"mp4\"}");
                fail(bad);
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
        assertEquals(1, dm.getRequestCount());
    }
}
