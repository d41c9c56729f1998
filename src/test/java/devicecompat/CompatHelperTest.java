/*
 * Exercises CompatHelper's static utilities, and its instance methods through the anonymous
 * subclass h. In h, parseMetadata returns the fixed meta and both typeface factories return null.
 * setUp clears the static platform helper and ColorStateListCache so tests share no cached state.
 * The tests cover color state list caching, emoji metadata box parsing from a mapped buffer, font
 * matching and loading, socket options, and small span, close, device id and tooltip helpers.
 */
package devicecompat;

import static android.provider.Settings.Secure.*;
import static devicecompat.CompatHelper.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.*;
import android.graphics.*;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.net.Uri;
import androidx.core.content.res.ColorStateListCache;
import androidx.core.content.res.ColorStateListCacheEntry;
import androidx.core.content.res.ColorStateListCacheKey;
import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry;
import androidx.emoji2.text.MetadataList;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.channels.*;
import java.nio.file.*;
import java.util.UUID;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatHelperTest {
    final Metadata meta = new Metadata();
    /**
     * Returning the fixed meta lets extractMetadata be checked by identity.
     */
    final CompatHelper h = new CompatHelper() {
        public Metadata parseMetadata(MetadataInputBuffer in, ByteBuffer data) { return meta; }
        public Typeface createFromFontInfos(Context c, FontInfo[] fonts, int style) { return null; }
        public Typeface createFromFamilyEntry(Context c, FamilyResourceEntry e, Resources res, int style) { return null; }
    };
    Context ctx;

    @Before
    public void setUp() {
        platformHelper = null;
        ColorStateListCache.caches.clear();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void colorStateListCachedUntilConfigurationChanges() {
        int id = android.R.color.primary_text_dark, black = android.R.color.black;
        // the cache's keys are weak: hold an equal key so that no collection empties it mid-test
        ColorStateListCacheKey key = new ColorStateListCacheKey(ctx.getResources(), ctx.getTheme());
        SparseArray<ColorStateListCacheEntry> entries = new SparseArray<>();
        // An empty entry map is registered under an equal key, so the test can inspect exactly
        // what getColorStateList stores.
        ColorStateListCache.caches.put(key, entries);
        ColorStateList first = getColorStateList(ctx, id);
        assertTrue(first.isStateful());
        // The second lookup returns the cached object.
        assertSame(first, getColorStateList(ctx, id));
        RuntimeEnvironment.setQualifiers("+land");
        // Changing the configuration makes the cached entry stale, so a new list is built.
        assertNotSame(first, getColorStateList(ctx, id));

        assertEquals(Color.BLACK, getColorStateList(ctx, black).getDefaultColor());
        // The black lookup leaves no entry for its id in the map.
        assertNull(entries.get(black));
        // The map under the key is still the same object, updated in place rather than replaced.
        assertSame(entries, ColorStateListCache.caches.get(key));
    }

    /**
     * Copies the buffer to a temporary file and maps it read-only. The file is deleted right after
     * mapping, yet the returned mapping is still read by the caller.
     */
    static MappedByteBuffer map(ByteBuffer b) throws IOException {
        var p = Files.write(Files.createTempFile("font", null), b.array());
        try (FileChannel ch = FileChannel.open(p)) {
            return ch.map(FileChannel.MapMode.READ_ONLY, 0, b.capacity());
        } finally {
            Files.delete(p);
        }
    }

    @Test
    public void emojiMetadata() throws Exception {
        // 'meta' at 28, its 'Emji' at 28 + 28: root offset 8, vtable at 60
        ByteBuffer b = ByteBuffer.allocate(68);
        // The first writes are big-endian. The order then switches, so the last three values are
        // little-endian.
        b.putShort(4, (short) 1).putInt(12, 0x6d657461).putInt(20, 28)
                .putInt(40, 1).putInt(44, 0x456d6a69).putInt(48, 28)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(56, 8).putShort(60, (short) 6).putInt(64, 4);
        MetadataList t = readMetadataBox(map(b));
        // The table sits at 56 (28 + 28), and the root offset 8 puts it at 64. The value 4 at 64
        // places the vtable at 64 − 4 = 60, and the short 6 at 60 gives its size.
        assertArrayEquals(new int[] {64, 60, 6}, new int[] {t.tableStart, t.vtableStart, t.vtableSize});

        // Only the short at offset 4 changes, to 101, and parsing is rejected.
        b.order(ByteOrder.BIG_ENDIAN).putShort(4, (short) 101);
        assertThrows(IOException.class, () -> readMetadataBox(map(b)));
        // With the short restored, the 'meta' tag is replaced by another, so no metadata table is
        // found.
        b.putShort(4, (short) 1).putInt(12, 0x68656164);
        assertThrows(IOException.class, () -> readMetadataBox(map(b)));

        MetadataInputBuffer in = new MetadataInputBuffer();
        in.data = ByteBuffer.allocate(4);
        // A buffer at position 0 is handed on, and parseMetadata's result comes back unchanged.
        assertSame(meta, h.extractMetadata(in));
        in.data.position(1);
        // A nonzero buffer position is rejected.
        assertThrows(IllegalArgumentException.class, () -> h.extractMetadata(in));
    }

    static FontInfo font(int weight, boolean italic) {
        return new FontInfo(Uri.EMPTY, 0, weight, italic, 0);
    }

    @Test
    public void typefaces() throws Exception {
        FontInfo upright600 = font(600, false), italic700 = font(700, true), w300 = font(300, false);
        // With style 3, the italic 700 is picked over the upright 600.
        assertSame(italic700, h.findBestMatch(new FontInfo[] {upright600, italic700}, 3));
        // With style 0, 300 is chosen out of 300 and 500.
        assertSame(w300, h.findBestMatch(new FontInfo[] {w300, font(500, false)}, 0));
        assertNull(h.findBestMatch(new FontInfo[0], 0));

        try (InputStream font = new FileInputStream("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")) {
            assertNotNull(h.createFromStream(ctx, font));
        }
        // Loading from a stream leaves no temporary file in the cache directory.
        assertEquals(0, ctx.getCacheDir().list().length);
    }

    @Test
    public void socketOptions() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            setReuseAddress(server);
            assertTrue(server.socket().getReuseAddress());
            SocketChannel c = SocketChannel.open(server.bind(new InetSocketAddress("127.0.0.1", 0)).getLocalAddress());
            Socket s = c.socket();
            setKeepAlive(c, 1);
            assertTrue(s.getKeepAlive());
            // Mode 2 turns keep-alive off again, as the combined check below confirms.
            setKeepAlive(c, 2);
            enableNoDelay(c);
            assertTrue(s.getTcpNoDelay() && !s.getKeepAlive());
            int send = s.getSendBufferSize(), receive = s.getReceiveBufferSize();
            setSendBuffer(c, 4096);
            setReceiveBuffer(c, 4096);
            // Asking for 4096 bytes shrinks both buffers below their defaults.
            assertTrue(s.getSendBufferSize() < send && s.getReceiveBufferSize() < receive);
            c.close();
            // After close, the option helpers wrap the IOException in UncheckedIOException.
            assertThrows(UncheckedIOException.class, () -> enableNoDelay(c));
        }
    }

    @Test
    public void staticHelpers() throws Exception {
        SpannableStringBuilder ssb = new SpannableStringBuilder("abcdef");
        setUniqueSpan(ssb, new StyleSpan(1), 0, 3);
        // An equal span on the same range is not added twice, while the range 1..3 adds a second
        // span, giving 2.
        setUniqueSpan(ssb, new StyleSpan(1), 0, 3);
        setUniqueSpan(ssb, new StyleSpan(1), 1, 3);
        assertEquals(2, ssb.getSpans(0, 6, StyleSpan.class).length);

        IOException first = new IOException();
        Closeable bad = () -> { throw new FileNotFoundException(); };
        // The close failure is attached to the given exception as suppressed; with null, it is
        // thrown instead.
        closeWithSuppression(bad, first);
        assertTrue(first.getSuppressed()[0] instanceof FileNotFoundException);
        assertThrows(FileNotFoundException.class, () -> closeWithSuppression(bad, null));

        putString(ctx.getContentResolver(), ANDROID_ID, "abc123");
        // The UUID is the name-based UUID of the ANDROID_ID bytes.
        assertEquals(UUID.nameUUIDFromBytes("abc123".getBytes()).toString(), getDeviceUuid(ctx));
        putString(ctx.getContentResolver(), ANDROID_ID, "9774d56d682e549c");
        // For this particular ID, each call yields a different UUID, so it is not derived from the
        // ID.
        assertNotEquals(getDeviceUuid(ctx), getDeviceUuid(ctx));

        View view = new View(ctx);
        setTooltipText(view, "tip");
        assertEquals("tip", view.getTooltipText());
    }
}
