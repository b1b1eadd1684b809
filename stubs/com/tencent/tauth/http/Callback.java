// Stand-in for the Tencent open API's result callback, which is not rebuilt here.
package com.tencent.tauth.http;

public interface Callback {

	void onSuccess(Object object);

	void onFail(int ret, String msg);
}
