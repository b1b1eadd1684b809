// Stand-in for the Tencent open API's request listener, which is not rebuilt here: requests only ever end in a network error.
package com.tencent.tauth.http;

import java.io.IOException;

public interface IRequestListener {

	void onIOException(IOException e, Object state);
}
