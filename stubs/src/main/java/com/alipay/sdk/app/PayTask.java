// Stand-in for the Alipay SDK's PayTask (payment). It pays nothing: by default every call answers
// unpaid (resultStatus 4000). Only a test's own setNextResult call gives another answer, once.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PayTask {
    private static final AtomicReference<Map<String, String>> NEXT = new AtomicReference<>();

    public PayTask(Activity activity) {
    }

    /** For tests: the answer of the next payV2 call only; later calls answer unpaid again. */
    public static void setNextResult(Map<String, String> result) {
        NEXT.set(result == null ? null : new HashMap<>(result));
    }

    /**
     * orderInfo and showLoading are ignored and no Alipay page opens, unlike the SDK, which starts
     * payment from orderInfo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> next = NEXT.getAndSet(null);
        if (next != null) {
            return next;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "订单支付失败");
        return result;
    }
}
