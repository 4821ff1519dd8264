package com.crawler.client.http;

import org.springframework.web.client.RestTemplate;

/**
 * http客户端
 */
public class RestHttpClient extends RestTemplate {
}
