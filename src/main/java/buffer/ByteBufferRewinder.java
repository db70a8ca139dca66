/*
 * Lets Glide reread a ByteBuffer from its start: the factory wraps each buffer in a rewinder that
 * resets the position to zero before handing the same buffer back.
 */
package buffer;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.ByteBuffer;

public class ByteBufferRewinder implements DataRewinder<ByteBuffer> {
    public final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    @NonNull
    public ByteBuffer rewindAndGet() {
        // Only the position moves; limit and contents stay, so each read covers the same bytes.
        buffer.position(0);
        return buffer;
    }

    @Override
    public void cleanup() {
    }

    public static class Factory implements DataRewinder.Factory<ByteBuffer> {

        @NonNull
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @NonNull
        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            return new ByteBufferRewinder(data);
        }
    }
}
