/*
 * Response interceptor that swaps a gzip-encoded entity for one that inflates as it is read, so
 * callers see plain content.
 */
package cn.talsarel.neorecord.net;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.protocol.HttpContext;

/**
 * 返回内容是gzip压缩的，换成解压后的实体
 */
public class GZipHttpResponseInterceptor implements HttpResponseInterceptor {

	@Override
	public void process(HttpResponse response, HttpContext context) {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return;
		}
		Header encoding = entity.getContentEncoding();
		if (encoding != null) {
			// Content-Encoding may list several codings; the first gzip element triggers the wrap,
			// and the method returns so it happens once. A missing header leaves the entity
			// untouched.
			for (HeaderElement element : encoding.getElements()) {
				if (element.getName().equalsIgnoreCase("gzip")) {
					response.setEntity(new GzipDecompressingEntity(entity));
					return;
				}
			}
		}
	}
}
