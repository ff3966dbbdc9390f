// 百度移动统计 SDK 的替身（stand-in）：真 SDK 不在公开仓库里，这里只留程序调用的方法，统计不上报。
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void setAppChannel(Context context, String channel, boolean save) {
	}

	public static void setOn(Context context, int type) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
