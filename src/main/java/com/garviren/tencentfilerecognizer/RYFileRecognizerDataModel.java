/*
 * Holds one shared, lazily created instance whose only job here is translating the module's
 * numeric source codes into the SDK's source-type enum.
 */
package com.garviren.tencentfilerecognizer;

import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType;

public class RYFileRecognizerDataModel {

    public static RYFileRecognizerDataModel instance;
    public static RYFileRecognizerDataModel getInstance(){
        if (instance == null) {
            instance = new RYFileRecognizerDataModel();
        }
        return instance;
    }

    /**
     * 音频来源类型
     * 1代表音频文件URL
     * 2代表直接传入音频数据
     */
    public QCloudSourceType hySourceType(int sourceType) {
        // 1 gives URL mode and 2 gives data mode; any other number leaves the switch and returns
        // null.
        switch (sourceType) {
            // 1代表音频文件URL
            case 1:
                return QCloudSourceType.QCloudSourceTypeUrl;
                // 2代表直接传入音频数据
            case 2:
                return QCloudSourceType.QCloudSourceTypeData;
        }
        return null;
    }

}
