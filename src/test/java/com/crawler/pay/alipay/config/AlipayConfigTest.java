/*
 * Pins the eight AlipayConfig constants to the exact strings expected under the test
 * configuration. A setting that is missing, renamed or read from elsewhere fails one of these
 * comparisons.
 */
package com.crawler.pay.alipay.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlipayConfigTest {

    @Test
    public void fieldsHoldTheSettings() {
        assertEquals("test-app-id", AlipayConfig.APP_ID);
        assertEquals("test-partner", AlipayConfig.PARTNER);
        assertEquals("test-private-key", AlipayConfig.ALIPAY_PRIVATE_KEY);
        assertEquals("test-public-key", AlipayConfig.ALIPAY_PUBLIC_KEY);
        assertEquals("test.service", AlipayConfig.SERVICE);
        assertEquals("seller@test.local", AlipayConfig.SELLER_EMAIL);
        assertEquals("test-app-private-key", AlipayConfig.APP_PRIVATE_KEY);
        assertEquals("test-app-public-key", AlipayConfig.APP_PUBLIC_KEY);
    }
}
