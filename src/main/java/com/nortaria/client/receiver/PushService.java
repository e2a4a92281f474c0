/*
 * Subclasses JPush's JCommonService unchanged, adding no behavior of its own.
 */
package com.nortaria.client.receiver;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
