/*
 * Glide cache key made from one long timestamp. Two signatures are equal exactly when their
 * timestamps match, and the timestamp bytes feed the disk cache digest. Changing the timestamp
 * therefore makes Glide treat the same URL as a new resource.
 */
package com.melvarex.utils;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class TimestampGlideSignature implements Key {
    private final long currentTimestamp;

    public TimestampGlideSignature(long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    @Override
    public boolean equals(Object anotherSignature) {
        return anotherSignature instanceof TimestampGlideSignature &&
                currentTimestamp == ((TimestampGlideSignature)anotherSignature).currentTimestamp;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(currentTimestamp).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(64).putLong(currentTimestamp).array());
    }
}
