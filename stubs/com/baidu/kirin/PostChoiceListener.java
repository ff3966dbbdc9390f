// 百度自动更新 SDK（kirin）的替身（stand-in）：用户对更新提示做出选择后的回调接口。
package com.baidu.kirin;

import org.json.JSONObject;

public interface PostChoiceListener {
	void PostUpdateChoiceResponse(JSONObject response);
}
