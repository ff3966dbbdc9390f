// 百度自动更新 SDK（kirin）的替身（stand-in）：检查更新的结果。
package com.baidu.kirin.objects;

public enum KirinCheckState {
	ALREADY_UP_TO_DATE, ERROR_CHECK_VERSION, NEWER_VERSION_FOUND
}
