/*
 * Opens GET streams to stored objects, building the URL from OSS_URL, the bucket and the object
 * name. The one-argument form reads from the config bucket with no extra headers.
 */
package com.brinorix.map;

import com.aliyun.oss.api.OSSClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

/**
 * 从OSS读取版本配置文件和下载数据。
 */
public class OSSUtils {
	/**
	 * OSS访问地址
	 */
	public static final String OSS_URL = "http://oss.example/";
	/**
	 * 存放版本配置文件(*.config)的bucket
	 */
	public static final String CONFIG_BUCKET = "cynavi-config";

	/**
	 * 读取版本配置文件
	 * @param fileName
	 * @return
	 */
	public static InputStream getStream(String fileName) throws IOException {
		return getStream(CONFIG_BUCKET, fileName, null);
	}

	/**
	 * 读取bucket中的object，headers为附加的请求头(如续传的Range)
	 */
	public static InputStream getStream(String bucket, String object, Map<String, String> headers) throws IOException {
		OSSClient client = new OSSClient();
		HttpMethod method = client.accessByUrl("GET", OSS_URL + bucket + "/" + object, null, headers);
		int status = method.getStatusCode();
		// 206 is accepted because a Range header makes the server send only part of the object.
		// Any other status releases the connection and throws; on success the caller owns the
		// returned stream.
		if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
			method.releaseConnection();
			throw new IOException("OSS " + status + ": " + bucket + "/" + object);
		}
		return method.getResponseBodyAsStream();
	}
}
