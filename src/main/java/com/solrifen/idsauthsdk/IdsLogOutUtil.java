/*
 * Ends a server session for a token by posting appId and token as form parameters to the
 * /mobile/logout path under the given base URL. The request runs asynchronously, and the response
 * text goes to an optional listener. The listener gets the same call on success and on failure, so
 * it cannot tell the two apart from that call alone.
 */
package com.solrifen.idsauthsdk;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class IdsLogOutUtil {

    public interface OnLogOutListener {

        /**
         * Receives the response body text from either outcome of the logout request.
         */
        void logOutAction(String res);

    }

    public void sendLogOut(final String oauthUrl, final String app_id, final String mobile_token, final OnLogOutListener mListener) {

        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        params.put("appId", app_id);
        params.put("token", mobile_token);
        client.post(oauthUrl+"/mobile/logout", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // A null listener makes the request fire-and-forget; the outcome is then
                        // dropped.
                        if (mListener != null) {
                            mListener.logOutAction(responseString);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        if (mListener != null) {
                            mListener.logOutAction(responseString);
                        }
                    }
                });
    }

}
