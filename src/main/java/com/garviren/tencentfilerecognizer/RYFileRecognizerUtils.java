/*
 * Talks to an authorization server with blocking OkHttp calls. checkAuth sends the app's identity
 * and stores the applicationId the server returns, and getTempKeys then sends that stored id to
 * fetch a JSON reply. The two calls share state only through the applicationId field of the single
 * lazily created instance, so checkAuth must succeed first. The base address comes from a system
 * property, with a built-in fallback.
 */
package com.garviren.tencentfilerecognizer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RYFileRecognizerUtils {

    // 实例化
    public static RYFileRecognizerUtils instance;
    public static RYFileRecognizerUtils getInstance() {
        if (instance == null) {
            instance = new RYFileRecognizerUtils();
        }
        return instance;
    }

    // 授权地址
    private String authUrl = System.getProperty("ryfilerecognizer.authUrl", "https://auth.example");
    // 授权ID
    private String applicationId = "";

    /**
     * 校验
     */
    public Boolean checkAuth(String endpoint, JSONObject jsonObject) {
        /// 默认值
        Boolean status = false;

        /// 参数
        String appId = "";
        String packageName = "";
        String module = "";

        /// 参数校验
        if (jsonObject.containsKey("appId") && jsonObject.containsKey("packageName")) {
            // appId and packageName are both required, or false is returned without any request.
            // module is optional: if absent, getString yields null, and the string concatenation
            // writes it into the query as the text null.
            appId = jsonObject.getString("appId");
            packageName = jsonObject.getString("packageName");
            module = jsonObject.getString("module");
        } else {
            return status;
        }

        /// 组合链接
        String url = authUrl + endpoint + "?appId=" + appId + "&packageName=" + packageName + "&module=" + module;

        /// 创建OKHttpClient
        OkHttpClient client = new OkHttpClient();

        /// 创建Request对象
        Request request = new Request.Builder()
                .url(url)
                .build();

        // 发送同步请求
        try {
            // execute() blocks the calling thread until the response arrives. A network error or
            // an unparsable body is printed and leaves status false and applicationId unchanged. A
            // reply without a status key makes the method return null.
            Response response = client.newCall(request).execute();
            String responseBody = response.body().string();
            JSONObject json = JSON.parseObject(responseBody);
            status = json.getBoolean("status");
            applicationId = json.getString("applicationId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        /// 返回校验结果
        return status;
    }

    public JSONObject getTempKeys(String endpoint) {
        /// 组合链接
        String url = authUrl + endpoint + "?info=" + applicationId;

        /// 创建OKHttpClient
        OkHttpClient client = new OkHttpClient();

        /// 创建Request对象
        Request request = new Request.Builder()
                .url(url)
                .build();

        /// 同步请求
        JSONObject json = null;
        try {
            // Returns null when the request or the parsing throws; otherwise it returns the parsed
            // object as the server sent it, without checking any status field.
            Response response = client.newCall(request).execute();
            String responseBody = response.body().string();
            json = JSON.parseObject(responseBody);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /// 请求结果
        return json;
    }

}
