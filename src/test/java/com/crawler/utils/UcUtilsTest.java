/*
 * Checks that UcUtils reads the current user id, user info and token from RestContext, rejects a
 * missing user with a 403 REST/ACCESS_DENIED error unless anonymous access is asked for, and
 * caches local users by id. A Spring context from UtilConfig is started once before all the tests.
 */
package com.crawler.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.crawler.common.config.UtilConfig;
import com.crawler.rest.exceptions.extendExceptions.RestSimpleException;
import com.crawler.rest.security.authens.BaseUserInfo;
import com.crawler.rest.security.authens.UcUserToken;
import com.crawler.rest.support.RestContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;

public class UcUtilsTest {

    @BeforeClass
    public static void startContext() {
        new AnnotationConfigApplicationContext(UtilConfig.class);
    }

    @After
    public void clear() {
        // Both values are cleared after each test so that a user set by one test cannot leak into
        // the next; noUserIsForbiddenUnlessAnonymous needs both to be unset.
        RestContext.setCurrentToken(null);
        RestContext.setCurrertUserInfo(null);
    }

    @Test
    public void currentUserComesFromTheRestContext() {
        UcUserToken token = new UcUserToken();
        token.setToken("abc");
        BaseUserInfo info = new BaseUserInfo();
        info.setUserId(42L);
        RestContext.setCurrentToken(token);
        RestContext.setCurrertUserInfo(info);

        assertEquals(Long.valueOf(42), UcUtils.getUserId());
        assertSame(info, UcUtils.getUserInfo());
        assertSame(token, UcUtils.getUcToken());
    }

    @Test
    public void noUserIsForbiddenUnlessAnonymous() {
        // Passing true makes a missing user give null instead of the exception.
        assertNull(UcUtils.getUserId(true));
        try {
            UcUtils.getUserId();
            fail();
        } catch (RestSimpleException ex) {
            assertEquals(HttpStatus.FORBIDDEN, ex.getStatus());
            assertEquals("REST/ACCESS_DENIED", ex.getCode());
        }
    }

    @Test
    public void localUserIsCached() {
        UcUtils.setLocalUser(7L, "user seven");
        assertEquals("user seven", UcUtils.getLocalUser(7L, String.class));
        // An id that was never stored gives null, not an error.
        assertNull(UcUtils.getLocalUser(8L, String.class));
    }
}
