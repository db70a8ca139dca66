// Stand-in for the Alipay SDK's AuthTask (authorisation). It authorises nothing: by default every
// call answers failed (resultStatus 4000). Only a test's own setNextResult call gives another
// answer, once.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AuthTask {
    private static final AtomicReference<Map<String, String>> NEXT = new AtomicReference<>();

    public AuthTask(Activity activity) {
    }

    /**
     * For tests: the answer of the next authV2 call only; later calls answer failed again. A
     * success looks like resultStatus 9000 with result "success=true&result_code=200&auth_code=X".
     */
    public static void setNextResult(Map<String, String> result) {
        NEXT.set(result == null ? null : new HashMap<>(result));
    }

    /**
     * info and showLoading are ignored and no Alipay page opens, unlike the SDK, which starts
     * authorisation from info.
     */
    public Map<String, String> authV2(String info, boolean showLoading) {
        Map<String, String> next = NEXT.getAndSet(null);
        if (next != null) {
            return next;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "授权失败");
        return result;
    }
}
