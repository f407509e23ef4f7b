/*
 * Sends a form-encoded POST, or a GET with the parameters URL-encoded into the query string,
 * through Apache's DefaultHttpClient. It reads the whole response body as UTF-8 and parses it into
 * a JSONObject. Each stage catches and logs its own failure instead of throwing, and the stream,
 * text and result are kept in fields between calls.
 */
package com.lorridex.miagenda;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

class JsonHttpRequest {

	private InputStream responseStream;
	private JSONObject jsonResult;
	private String responseText = "";

    /**
     * The method string is compared case-sensitively, and a value other than "POST" or "GET" sends
     * no request. If parsing fails, the method returns whatever jsonResult already held, which is
     * null on a fresh instance.
     */
    JSONObject request(String url, String method, List<NameValuePair> params) {

		try {

			if (method.equals("POST")) {

				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				responseStream = httpEntity.getContent();

			} else if (method.equals("GET")) {

				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Parameters a=1 and b="x y" turn the URL into url?a=1&b=x+y.
				String paramString = URLEncodedUtils.format(params, "utf-8");
				url += "?" + paramString;
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				responseStream = httpEntity.getContent();

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, StandardCharsets.UTF_8), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine strips line endings and each line is re-joined with "\n", so the text keeps
			// its lines whatever endings the server sent.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			responseStream.close();
			responseText = sb.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		try {
			jsonResult = new JSONObject(responseText);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		return jsonResult;
	}
}
