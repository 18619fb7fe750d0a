/*
 * Stand-in for the OSS SDK's OSSClient, which no registry serves: the one call the app makes,
 * done by commons-httpclient 3.1. The JVM's http.proxyHost / http.proxyPort settings, when set,
 * send every request through that proxy (this is how runs point the app's OSS and statistics
 * addresses at the store stand-in on this machine).
 */
package com.aliyun.oss.api;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class OSSClient {

	/**
	 * Executes a GET, or a POST with params as form fields (a null value is sent empty), with the
	 * given headers added, and returns the executed method for the caller to read.
	 */
	public HttpMethod accessByUrl(String method, String url, Map<String, String> params,
			Map<String, String> headers) throws IOException {
		HttpClient client = new HttpClient();
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && proxyHost.length() > 0) {
			client.getHostConfiguration().setProxy(proxyHost,
					Integer.parseInt(System.getProperty("http.proxyPort", "80")));
		}
		HttpMethod httpMethod;
		if ("POST".equalsIgnoreCase(method)) {
			PostMethod post = new PostMethod(url);
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					post.addParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
				}
			}
			httpMethod = post;
		} else {
			httpMethod = new GetMethod(url);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				httpMethod.addRequestHeader(header.getKey(), header.getValue());
			}
		}
		client.executeMethod(httpMethod);
		return httpMethod;
	}
}
