/*
 * Performs a blocking GET with URL-encoded parameters and folds both the HTTP status and any
 * network exception into one HttpResponseData, so callers test result instead of catching. Each
 * call opens the connection, reads the body fully as UTF-8 and disconnects.
 */
package com.elravo.fzmobile.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

/** Runs the SDK's HTTP requests; call it off the main thread. */
public final class HttpManager {
    private static final HttpManager INSTANCE = new HttpManager();

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params, HttpRequestConfig config) {
        HttpResponseData data = new HttpResponseData();
        StringBuilder query = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            for (HttpRequestParam param : params) {
                // Name and value are encoded separately and a null value is sent as empty, e.g.
                // (a, null) and (b, "x y") give "a=&b=x+y".
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            // When url already has a query, the parameters are added after & instead of a second
            // ?.
            String full = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
            connection = (HttpURLConnection) new URL(full).openConnection();
            connection.setConnectTimeout(config.connectTimeout);
            connection.setReadTimeout(config.readTimeout);
            // getResponseCode sends the request; an exception here leaves returnCode at 0.
            data.returnCode = connection.getResponseCode();
            // For 4xx and 5xx the body is on the error stream, which can be null, so response then
            // stays "".
            InputStream in = data.returnCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                data.response = out.toString("UTF-8");
            }
            // 401 and 403 become AUTHORIZE; any other status outside 2xx, e.g. 302 or 500, is
            // reported as IO.
            if (data.returnCode == HttpURLConnection.HTTP_UNAUTHORIZED || data.returnCode == HttpURLConnection.HTTP_FORBIDDEN) {
                data.result = HttpResultType.AUTHORIZE;
            } else {
                data.result = data.returnCode / 100 == 2 ? HttpResultType.OK : HttpResultType.IO;
            }
        } catch (SocketTimeoutException e) {
            // Both connect and read timeouts end up here.
            data.result = HttpResultType.CONNECT_TIMEOUT;
        } catch (UnknownHostException e) {
            data.result = HttpResultType.HOST_NOT_FOUND;
        } catch (NoRouteToHostException e) {
            data.result = HttpResultType.NETWORK_UNAVAILABLE;
        } catch (IOException e) {
            // The more specific IOException subclasses are caught above; this catches the rest,
            // including a malformed URL.
            data.result = HttpResultType.IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return data;
    }

    private HttpManager() {
    }
}
