package com.selterix.Main;

/**
 * One element on a page. flag selects which fields apply.
 */
class Point {
	// ******坐标点数据*****************
	int id;// 坐标点ID
	float x;// 坐标点X,左上角X坐标
	float y;// 坐标点Y,左上角Y坐标
	float x_i;// 坐标点X,右下角X坐标
	float y_i;// 坐标点Y,右下角Y坐标
	int flag;// 坐标点类型
	String bit;// 坐标点注释
	String ids;// 坐标点ID，标志，区域，图片标题等注释用
	int cor;// 颜色
	int angle;// 坐标点方向
	int style;// 样式
	String bib;//字体
	int size;//字号
}
