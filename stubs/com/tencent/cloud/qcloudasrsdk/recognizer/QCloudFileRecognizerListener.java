// Stand-in for Tencent's file recognizer SDK: receives each request's result. status 2 is a
// result, status 3 a failure; error is set when the audio could not be read.
package com.tencent.cloud.qcloudasrsdk.recognizer;

public interface QCloudFileRecognizerListener {
    void recognizeResult(QCloudFileRecognizer recognizer, long requestId, String message, int status, Exception error);
}
