// Billing stand-in for the Alipay SDK's PayTask: no payment is ever made, every order is answered
// unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  public PayTask(Activity activity) {
  }

  /**
   * showLoading is ignored here; the SDK uses it to show its loading view.
   */
  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    if (orderInfo == null || orderInfo.isEmpty()) {
      throw new IllegalArgumentException("no order info");
    }
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "4000");
    result.put("memo", "unpaid: billing stand-in");
    return result;
  }
}
