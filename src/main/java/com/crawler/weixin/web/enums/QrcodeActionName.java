package com.crawler.weixin.web.enums;

/**
 * 二维码获取参数
 */
public enum QrcodeActionName {
	/**
	 * 临时整数值
	 */
	QR_SCENE,
	/**
	 * 临时字符串值
	 */
	QR_STR_SCENE,
	/**
	 * 永久整数值
	 */
	QR_LIMIT_SCENE,
	/**
	 * 永久字符串值
	 */
	QR_LIMIT_STR_SCENE;
}
