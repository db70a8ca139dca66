/*
 * Robolectric checks of the byte-array and byte-buffer helpers used with Glide, and of
 * Letter.parseBody.
 */
package com.draranex.train;

import static org.junit.Assert.*;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.data.DataRewinderRegistry;
import com.bumptech.glide.load.engine.Resource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import buffer.ByteArrayResource;
import buffer.ByteBufferRewinder;
import letter.Letter;

@RunWith(RobolectricTestRunner.class)
public class GlideLetterTest {

    @Test
    public void byteArrayResourceHoldsItsArrayAndRejectsNull() {
        byte[] bytes = {1, 2, 3};
        Resource<byte[]> r = new ByteArrayResource(bytes);
        // recycle neither clears nor replaces the array: get still returns the very array passed
        // in, and getSize its length.
        r.recycle();
        assertSame(bytes, r.get());
        assertEquals(3, r.getSize());
        assertEquals(byte[].class, r.getResourceClass());
        assertThrows(NullPointerException.class, () -> new ByteArrayResource(null));
    }

    @Test
    public void rewinderFromGlideRegistryRewindsToZeroKeepingLimit() throws Exception {
        DataRewinderRegistry registry = new DataRewinderRegistry();
        registry.register(new ByteBufferRewinder.Factory());
        ByteBuffer b = ByteBuffer.wrap(new byte[8]);
        // An 8-byte buffer at position 5 with limit 6: rewinding must move only the position to 0
        // and keep the limit at 6, not restore the capacity of 8.
        b.limit(6).position(5);
        // The registry picks the ByteBufferRewinder factory for a ByteBuffer, and its rewinder
        // hands back the same buffer instance.
        DataRewinder<ByteBuffer> rewinder = registry.build(b);
        assertSame(b, rewinder.rewindAndGet());
        assertEquals(0, b.position());
        assertEquals(6, b.limit());
    }

    @Test
    public void parseBodyGivesJsonOrNull() {
        JSONObject json = new Letter("e", "{\"a\":1}").parseBody();
        assertEquals(1, json.optInt("a"));
        // Empty, null and malformed bodies all give null instead of throwing.
        assertNull(new Letter("e", "").parseBody());
        assertNull(new Letter("e", null).parseBody());
        assertNull(new Letter("e", "{broken").parseBody());
    }
}
