// Stand-in for the Aliyun player SDK's VidPlayerConfigGen: holds the encryption type and the
// preview (trial) time in seconds.
package com.aliyun.player;

public class VidPlayerConfigGen {
    public enum EncryptType {
        Unencrypted, AliyunVodEncryption
    }

    private EncryptType encryptType = EncryptType.Unencrypted;
    private int previewTime;

    public void setEncryptType(EncryptType type) {
        this.encryptType = type;
    }

    public EncryptType getEncryptType() {
        return encryptType;
    }

    public void setPreviewTime(int seconds) {
        this.previewTime = seconds;
    }

    public int getPreviewTime() {
        return previewTime;
    }
}
