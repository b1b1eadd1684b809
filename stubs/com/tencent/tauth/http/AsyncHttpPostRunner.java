// Stand-in for the Tencent open API's post runner, which is not rebuilt here: posts fail as the requests of AsyncHttpRequestRunner do.
package com.tencent.tauth.http;

public class AsyncHttpPostRunner extends AsyncHttpRequestRunner {
}
