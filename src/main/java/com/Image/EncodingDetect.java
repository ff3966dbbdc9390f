package com.Image;

/**
 * 文本编码检测（程序只创建它，不调用其方法）
 */
public class EncodingDetect {
}
