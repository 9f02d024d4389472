/*
 * Empty JPush service subclass; all behavior comes from JCommonService.
 */
package com.obrorex.prod.PushNotification.JPush;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
