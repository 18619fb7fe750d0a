/*
 * Stand-in for the OSS SDK's Response, which no registry serves: reads the answer of an executed
 * request and throws when its status is not a success.
 */
package com.aliyun.oss.module;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

public class Response {
	public Response(HttpMethod method) throws IOException {
		int status;
		String body;
		try {
			status = method.getStatusCode();
			body = method.getResponseBodyAsString();
		} finally {
			method.releaseConnection();
		}
		if (status < 200 || status > 299) {
			throw new IOException("HTTP " + status + ": " + body);
		}
	}
}
