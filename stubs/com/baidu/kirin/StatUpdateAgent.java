// 百度自动更新 SDK（kirin）的替身（stand-in）：没有更新服务器，检查更新总是答复已是最新版本。
package com.baidu.kirin;

import android.content.Context;

import com.baidu.kirin.objects.KirinCheckState;

public class StatUpdateAgent {

	public static void setTestMode() {
	}

	public static void checkUpdate(Context context, boolean isWifiOnly, CheckUpdateListener listener) {
		listener.checkUpdateResponse(KirinCheckState.ALREADY_UP_TO_DATE, new java.util.HashMap<String, String>());
	}
}
