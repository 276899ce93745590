// Stand-in for Tencent's file recognizer SDK: where the audio of a request comes from.
package com.tencent.cloud.qcloudasrsdk.common;

public enum QCloudSourceType {
    QCloudSourceTypeUrl,
    QCloudSourceTypeData
}
