// Stand-in for Tencent's file recognizer SDK and its cloud service. There is no speech engine:
// each request reads its audio and answers, on another thread, with a description of that audio
// (status 2) or a failure (status 3).
package com.tencent.cloud.qcloudasrsdk.recognizer;

import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType;
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class QCloudFileRecognizer {

    private static final AtomicLong lastRequestId = new AtomicLong();

    private final String appId;
    private final String secretId;
    private final String secretKey;
    private final String token;
    private volatile QCloudFileRecognizerListener callback;

    public QCloudFileRecognizer(String appId, String secretId, String secretKey) {
        this(appId, secretId, secretKey, null);
    }

    public QCloudFileRecognizer(String appId, String secretId, String secretKey, String token) {
        // The keys and token are only stored here and nothing is signed or sent, whereas the real
        // SDK uses them to sign its calls to Tencent Cloud, so wrong credentials never cause a
        // failure in this stub.
        this.appId = appId;
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
    }

    public void setCallback(QCloudFileRecognizerListener callback) {
        this.callback = callback;
    }

    /**
     * Returns the new request's id at once; the result goes to the listener held when it is ready.
     * Throws when the params carry no audio.
     */
    public long recognize(QCloudFileRecognitionParams params) {
        boolean byUrl = params.getSourceType() == QCloudSourceType.QCloudSourceTypeUrl;
        if (byUrl ? params.getUrl() == null || params.getUrl().isEmpty()
                : params.getData() == null || params.getData().length == 0) {
            throw new IllegalArgumentException(byUrl ? "no audio url" : "no audio data");
        }
        long requestId = lastRequestId.incrementAndGet();
        new Thread(() -> answer(requestId, byUrl, params)).start();
        return requestId;
    }

    private void answer(long requestId, boolean byUrl, QCloudFileRecognitionParams params) {
        byte[] audio = params.getData();
        if (byUrl) {
            // The stub downloads a URL source itself, on the answering thread, whereas the real
            // service fetches the URL on its side; the URL must therefore be reachable from this
            // machine.
            try (InputStream in = new URL(params.getUrl()).openStream()) {
                audio = in.readAllBytes();
            } catch (IOException e) {
                deliver(requestId, null, 3, e);
                return;
            }
        }
        String description = describe(audio);
        deliver(requestId, description, description == null ? 3 : 2, null);
    }

    private void deliver(long requestId, String message, int status, Exception error) {
        QCloudFileRecognizerListener listener = callback;
        if (listener != null) {
            listener.recognizeResult(this, requestId, message, status, error);
        }
    }

    /**
     * Describes WAV audio by its format and duration and MP3 audio by its size; anything else
     * gives null.
     */
    private static String describe(byte[] audio) {
        if (audio.length > 12 && tag(audio, 0).equals("RIFF") && tag(audio, 8).equals("WAVE")) {
            ByteBuffer le = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 0, sampleRate = 0, byteRate = 0, dataBytes = 0;
            for (int pos = 12; pos + 8 <= audio.length; ) {
                int size = le.getInt(pos + 4);
                if (size < 0) break;
                if (tag(audio, pos).equals("fmt ") && pos + 24 <= audio.length) {
                    channels = le.getShort(pos + 10);
                    sampleRate = le.getInt(pos + 12);
                    byteRate = le.getInt(pos + 16);
                } else if (tag(audio, pos).equals("data")) {
                    dataBytes = Math.min(size, audio.length - pos - 8);
                }
                if (size > audio.length) break;
                pos += 8 + size + (size & 1);
            }
            if (byteRate <= 0) return null;
            return String.format(Locale.ROOT, "WAV audio, %d Hz, %d channel(s), %.2f s",
                    sampleRate, channels, dataBytes / (double) byteRate);
        }
        boolean id3 = audio.length > 3 && tag(audio, 0).startsWith("ID3");
        boolean frameSync = audio.length > 1 && (audio[0] & 0xFF) == 0xFF && (audio[1] & 0xE0) == 0xE0;
        if (id3 || frameSync) {
            return "MP3 audio, " + audio.length + " bytes";
        }
        return null;
    }

    private static String tag(byte[] audio, int pos) {
        return new String(audio, pos, Math.min(4, audio.length - pos), StandardCharsets.US_ASCII);
    }
}
