/*
 * Holds Alipay account settings as static constants. Eight of them are read from ConfigProperties
 * once, when the class is initialized, and the other four (sign type, log path and both charset
 * fields) are fixed literals. Any value read from properties is whatever getProperty returns for
 * its key, and nothing here checks it.
 */
package com.crawler.pay.alipay.config;

import com.crawler.common.config.ConfigProperties;

/* *
 *类名：AlipayConfig
 *功能：基础配置类
 *详细：设置帐户有关信息
 */

public class AlipayConfig {

    // 应用ID
    public static final String APP_ID = ConfigProperties.getProperty("alipay.app_id");

    // 合作身份者ID
    public static final String PARTNER = ConfigProperties.getProperty("alipay.partner");

    // 商户的私钥
    public static final String ALIPAY_PRIVATE_KEY = ConfigProperties.getProperty("alipay.private_key");

    // 支付宝的公钥
    public static final String ALIPAY_PUBLIC_KEY = ConfigProperties.getProperty("alipay.public_key");

    // 签名方式
    public static final String SIGN_TYPE = "RSA";

    // 日志路径
    public static final String LOG_PATH = "/var/log/alipay.log";

    /**
     * Carries the same value as CHARSET. Being deprecated, new code should read CHARSET instead.
     */
    @Deprecated
    public static final String CHAESET = "utf-8";

    // 字符编码格式
    public static final String CHARSET = "utf-8";

    // 调用的接口名
    public static final String SERVICE = ConfigProperties.getProperty("alipay.service");

    // 卖家邮箱
    public static final String SELLER_EMAIL = ConfigProperties.getProperty("alipay.seller_email");

    /**
     * app私钥
     */
    public static final String APP_PRIVATE_KEY = ConfigProperties.getProperty("alipay.app.private_key");

    /**
     * app公钥
     */
    public static final String APP_PUBLIC_KEY = ConfigProperties.getProperty("alipay.app.public_key");
}
