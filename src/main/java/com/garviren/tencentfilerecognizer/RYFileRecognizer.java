/*
 * Exposes audio-file speech recognition to uni-app JavaScript. init builds the SDK recognizer from
 * credentials, setFileRecognizerListener registers a long-lived JS callback for result events, and
 * recognizeWithUrl or recognize submit a job and reply at once with its request id. Recognition
 * results arrive later through the SDK listener, not through the callback passed to the recognize
 * methods. The recognizer field is set only by init and cleared by destroy, so every other entry
 * point needs a prior successful init. All replies are JSON objects built by the private helpers
 * at the end: parameter errors carry code 110 and thrown exceptions code 911.
 */
package com.garviren.tencentfilerecognizer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams;
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizer;
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizerListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RYFileRecognizer extends UniModule {

    /// 自定义实现数据
    RYFileRecognizerDataModel dataModel; // 数据

    /// SDK实现
    QCloudFileRecognizer recognizer;

    /**
     * 初始化
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        // 获取授权
        checkPermission();

        /// 初始化实现
        dataModel = RYFileRecognizerDataModel.getInstance();

        /// 创建识别引擎
        if (options.containsKey("appId") && options.containsKey("secretId") && options.containsKey("secretKey")) {
            // The values are read only after all three keys are confirmed present; a missing key
            // skips to the code-110 reply below and leaves any earlier recognizer in place.
            String appId = options.getString("appId");
            String secretId = options.getString("secretId");
            String secretKey = options.getString("secretKey");
            // The token is optional: with it the four-argument constructor is used, without it the
            // three-argument one.
            if (options.containsKey("token")) {
                String token = options.getString("token");
                recognizer = new QCloudFileRecognizer(appId, secretId, secretKey, token);
            } else {
                recognizer = new QCloudFileRecognizer(appId, secretId, secretKey);
            }

            /// 回调
            callbackSucc(callback);
        } else {
            /// 回调
            callbackParam(callback, "appId\u3001secretId\u548csecretKey\u53c2\u6570\u4e3a\u5fc5\u586b");
        }
    }

    /**
     * 监听识别
     */
    private UniJSCallback fileRecognizerListenCallback;
    /**
     * Requires init first, because it calls setCallback on recognizer. Calling it again replaces
     * both the stored JS callback and the SDK listener, so only the latest JS function receives
     * events. The same kept-alive callback first gets a {status: true} confirmation and later the
     * event objects, which JS can tell apart by the eventType key.
     */
    @UniJSMethod(uiThread = false)
    public void setFileRecognizerListener(JSONObject options, UniJSCallback callback) {
        /// 保存回调
        fileRecognizerListenCallback = callback;

        /// 设置代理
        recognizer.setCallback(new QCloudFileRecognizerListener() {
            /// 识别结果
            @Override
            public void recognizeResult(QCloudFileRecognizer recognizer, long requestId, String message, int status, Exception error) {
                // 监听器移除后回调为null，所以添加判断
                if (fileRecognizerListenCallback == null) {
                    // The field is read at event time, so once removeFileRecognizerListener clears
                    // it, any late event is dropped instead of being sent to a released callback.
                    return;
                }

                // 异常数据
                if (error != null) {
                    // An exception takes precedence over the status: code carries the raw status
                    // and msg carries the exception's localized text.
                    JSONObject res = new JSONObject();
                    res.put("eventType", "onFail");
                    res.put("requestId", requestId);
                    res.put("code", status);
                    res.put("msg", error.getLocalizedMessage());

                    // 回调到uni-app
                    fileRecognizerListenCallback.invokeAndKeepAlive(res);
                } else {
                    // 状态 3：识别失败
                    if (status == 3) {
                        // Status 3 is reported as onFail with a fixed message, and the return
                        // keeps it from reaching the status-2 check.
                        JSONObject res = new JSONObject();
                        res.put("eventType", "onFail");
                        res.put("requestId", requestId);
                        res.put("code", status);
                        res.put("msg", "\u65e0\u6548\u7684\u97f3\u9891\u6587\u4ef6");

                        // 回调到uni-app
                        fileRecognizerListenCallback.invokeAndKeepAlive(res);
                        return;
                    }

                    // 状态 2：识别成功
                    if (status == 2) {
                        // Without an error, only statuses 2 and 3 produce events, so a status of 0
                        // or 1 sends nothing. Here message holds the recognized text.
                        JSONObject res = new JSONObject();
                        res.put("eventType", "onSuccess");
                        res.put("requestId", requestId);
                        res.put("text", message);

                        // 回调到uni-app
                        fileRecognizerListenCallback.invokeAndKeepAlive(res);
                    }
                }
            }
        });

        /// 回调
        JSONObject object = new JSONObject();
        object.put("status", true);

        // 回调到uni-app
        fileRecognizerListenCallback.invokeAndKeepAlive(object);
    }

    /**
     * 移除监听器
     */
    @UniJSMethod(uiThread = false)
    public void removeFileRecognizerListener(JSONObject options, UniJSCallback callback) {
        // 释放回调
        if (fileRecognizerListenCallback != null) {
            fileRecognizerListenCallback = null;
        }

        // 传null置空
        recognizer.setCallback(null);

        /// 回调
        callbackSucc(callback);
    }

    /**
     * 销毁
     */
    @UniJSMethod(uiThread = false)
    public void destroy(JSONObject options, UniJSCallback callback) {
        // 销毁流程
        dataModel = null;
        // After destroy, any method that touches recognizer or dataModel needs init to run again.
        // The data-model singleton stays in its static field, so init gets the same instance back.
        recognizer = null;

        /// 回调
        callbackSucc(callback);
    }

    /**
     * 识别音频文件（URL）
     * 音频文件URL, 必填
     */
    @UniJSMethod(uiThread = false)
    public void recognizeWithUrl(JSONObject options, UniJSCallback callback) {
        /// 参数校验
        if (!options.containsKey("url")) {
            // A missing url gets a code-110 reply and returns before any params are built.
            callbackParam(callback, "url\u53c2\u6570\u4e3a\u5fc5\u586b");
            return;
        }
        String url = options.getString("url");
        // Options absent from the JS object keep whatever defaultRequestParams set; the cast
        // narrows its declared return type to the concrete params class.
        QCloudFileRecognitionParams params = (QCloudFileRecognitionParams) QCloudFileRecognitionParams.defaultRequestParams();
        params.setUrl(url);
        // Source code 1 maps to URL mode through the data model; dataModel is assigned by init, so
        // this also needs init first.
        params.setSourceType(dataModel.hySourceType(1));// 设置为 URL 模式
        // 可选配置
        if (options.containsKey("channelNum")) {
            // Each optional key is copied only when present, and getIntValue turns a present but
            // null value into 0.
            params.setChannelNumber(options.getIntValue("channelNum")); // 声道数
        }
        if (options.containsKey("resTextFormat")) {
            params.setResTextFormat(options.getIntValue("resTextFormat")); // 识别返回结果格式
        }
        if (options.containsKey("filterDirty")) {
            params.setFilterDirty(options.getIntValue("filterDirty")); // 脏词过滤
        }
        if (options.containsKey("filterModal")) {
            params.setFilterModal(options.getIntValue("filterModal")); // 语气词过滤
        }
        if (options.containsKey("convertNumMode")) {
            params.setConvertNumMode(options.getIntValue("convertNumMode")); // 数字转换模式
        }
        if (options.containsKey("hotwordId")) {
            params.setHotwordId(options.getString("hotwordId")); // 热词 ID
        }
        if (options.containsKey("speakerDiarization")) {
            params.setSpeakerDiarization(options.getIntValue("speakerDiarization")); // 是否开启说话人分离
        }
        if (options.containsKey("speakerNumber")) {
            params.setSpeakerNumber(options.getIntValue("speakerNumber")); // 说话人个数
        }

        // recognize returns a request id immediately, and the same id appears in later listener
        // events so JS can match results to jobs. The reply uses invoke, so this callback fires
        // only once.
        try {
            // 文件识别
            long resultRequestId = recognizer.recognize(params);

            // 回调
            JSONObject object = new JSONObject();
            object.put("status", true);
            object.put("requestId", resultRequestId);
            callback.invoke(object);
        } catch (Exception e){
            // Any exception is turned into a code-911 reply, including the one thrown when
            // recognizer is null before init.
            e.printStackTrace();
            // 回调
            callbackFail(callback, e.getLocalizedMessage());
        }
    }

    /**
     * 开始识别
     * 音频文件，必填，示例：demo.mp3
     */
    @UniJSMethod(uiThread = false)
    public void recognize(JSONObject options, UniJSCallback callback) {
        /// 参数校验
        if (!options.containsKey("filePath")) {
            // A missing filePath gets the same code-110 reply as a missing url in
            // recognizeWithUrl.
            callbackParam(callback, "filePath\u53c2\u6570\u4e3a\u5fc5\u586b");
            return;
        }
        String filePath = options.getString("filePath");
        byte[] data = null;
        // A read failure is answered with 911 and nothing is sent to the SDK.
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            // The buffer is sized from available() and filled by one read, so the whole audio file
            // sits in memory before it is submitted. An empty file gives a zero-length array that
            // is still sent to the SDK.
            int len = inputStream.available();
            data = new byte[len];
            inputStream.read(data);
        } catch (IOException e) {
            e.printStackTrace();
            callbackFail(callback, e.getLocalizedMessage());
            return;
        }
        QCloudFileRecognitionParams params = (QCloudFileRecognitionParams) QCloudFileRecognitionParams.defaultRequestParams();
        params.setData(data);
        // Source code 2 selects data mode, matching setData above rather than a URL.
        params.setSourceType(dataModel.hySourceType(2)); // 设置为数据模式
        // 可选配置
        if (options.containsKey("channelNum")) {
            // These are the same optional keys as in recognizeWithUrl, copied the same way.
            params.setChannelNumber(options.getIntValue("channelNum")); // 声道数
        }
        if (options.containsKey("resTextFormat")) {
            params.setResTextFormat(options.getIntValue("resTextFormat")); // 识别返回结果格式
        }
        if (options.containsKey("filterDirty")) {
            params.setFilterDirty(options.getIntValue("filterDirty")); // 脏词过滤
        }
        if (options.containsKey("filterModal")) {
            params.setFilterModal(options.getIntValue("filterModal")); // 语气词过滤
        }
        if (options.containsKey("convertNumMode")) {
            params.setConvertNumMode(options.getIntValue("convertNumMode")); // 数字转换模式
        }
        if (options.containsKey("hotwordId")) {
            params.setHotwordId(options.getString("hotwordId")); // 热词 ID
        }
        if (options.containsKey("speakerDiarization")) {
            params.setSpeakerDiarization(options.getIntValue("speakerDiarization")); // 是否开启说话人分离
        }
        if (options.containsKey("speakerNumber")) {
            params.setSpeakerNumber(options.getIntValue("speakerNumber")); // 说话人个数
        }

        // The reply mirrors recognizeWithUrl: status true with the request id, or code 911 on an
        // exception.
        try {
            // 文件识别
            long resultRequestId = recognizer.recognize(params);

            // 回调
            JSONObject object = new JSONObject();
            object.put("status", true);
            object.put("requestId", resultRequestId);
            callback.invoke(object);
        } catch (Exception e){
            e.printStackTrace();

            // 回调
            callbackFail(callback, e.getLocalizedMessage());
        }
    }

    /**
     * 动态获取权限
     */
    public boolean checkPermission(){
        // Collects every listed permission the context lacks and, if any are missing, requests all
        // of them in one call with code 257. It returns true only when none were missing. The
        // request is asynchronous, so false means only that a request was started, and init does
        // not wait for the answer.
        List<String> permissionList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.INTERNET);
        }
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_SETTINGS);
        }
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        }
        if (permissionList.size()==0) {
            return true;
        }else {
            int requestCode=257;
            // requestPermissions needs an Activity, so this cast throws ClassCastException if the
            // module's context is not one.
            ActivityCompat.requestPermissions((Activity)mWXSDKInstance.getContext(),permissionList.toArray(new String[permissionList.size()]),requestCode);
            return false;
        }
    }

    /// 参数异常回调
    private void callbackParam(UniJSCallback callback, int code, String msg) {
        // 回调
        JSONObject obj = new JSONObject();
        // Parameter errors are sent with invoke, which consumes the callback. The reply has code
        // and msg but no status key.
        obj.put("code", code);
        obj.put("msg", msg);
        callback.invoke(obj);
    }
    private void callbackParam(UniJSCallback callback, String msg) {
        // 110 is the single code used for every missing-parameter error.
        callbackParam(callback, 110, msg);
    }

    /// 成功回调
    private void callbackSucc(UniJSCallback callback, Boolean status, Boolean keepAlive) {
        JSONObject object = new JSONObject();
        object.put("status", status);
        // keepAlive true would leave the JS callback usable for later calls, but every caller in
        // this class reaches here through the shorter overloads, which pass false.
        if (keepAlive) {
            callback.invokeAndKeepAlive(object);
        } else {
            callback.invoke(object);
        }
    }
    private void callbackSucc(UniJSCallback callback, Boolean status) {
        callbackSucc(callback, status, false);
    }
    private void callbackSucc(UniJSCallback callback) {
        callbackSucc(callback, true);
    }

    /// 失败回调
    private void callbackFail(UniJSCallback callback, int code, String msg) {
        // 回调
        JSONObject obj = new JSONObject();
        // This has the same shape as the parameter-error reply; only the code differs.
        obj.put("code", code);
        obj.put("msg", msg);
        callback.invoke(obj);
    }
    private void callbackFail(UniJSCallback callback, String msg) {
        // Code 911 marks an exception thrown by the SDK call or by reading the audio file.
        callbackFail(callback, 911, msg);
    }
}
