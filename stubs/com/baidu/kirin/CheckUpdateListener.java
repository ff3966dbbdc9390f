// 百度自动更新 SDK（kirin）的替身（stand-in）：检查更新的回调接口。
package com.baidu.kirin;

import com.baidu.kirin.objects.KirinCheckState;

import java.util.HashMap;

public interface CheckUpdateListener {
	void checkUpdateResponse(KirinCheckState state, HashMap<String, String> dataContainer);
}
