/*
 * Gathers static helpers and an abstract base used across the app. They cover typeface creation
 * through a temporary file, font matching by weight and italics, tooltips on old API levels,
 * socket channel options, unique spans and a themed ColorStateList cache. Others pick a device
 * helper from Build values, derive a device UUID, choose an XMDS client by protocol version and
 * locate emoji metadata inside a font buffer. extractMetadata checks its buffer and hands it to
 * the subclass's parseMetadata. getHelper keeps one BaseDevice in the static platformHelper for
 * the process, and getColorStateList touches ColorStateListCache.caches only while holding
 * ColorStateListCache.lock.
 */
package devicecompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.TooltipCompatHandler;
import androidx.core.content.res.ColorStateListCache;
import androidx.core.content.res.ColorStateListCacheEntry;
import androidx.core.content.res.ColorStateListCacheKey;
import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.emoji2.text.MetadataList;
import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import app.amino.AminoDevice;

import g6.DscsDevice;
import g6.DsdaDevice;

import h6.HisenseDevice;

import app.device.DeviceController;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import p6.BaseDevice;

import uk.org.xibo.xmds.DeviceIdentity;
import uk.org.xibo.xmds.XmdsConfig;

import xmds.versions.XmdsV6Client;
import xmds.versions.XmdsV3Protocol;
import xmds.versions.XmdsProtocol;
import xmds.versions.XmdsVersionedClient;
import xmds.versions.XmdsV7Client;

import z.q0_2;

/**
 * Cannot be instantiated
 */
public abstract class CompatHelper implements q0_2 {
    /**
     * Null until the first getHelper call, then the single helper returned to every later
     * getHelper caller. getHelper assigns it only while holding the class lock.
     */
    public static BaseDevice platformHelper;
    public static boolean initialized = false;

    public CompatHelper(){
        new ConcurrentHashMap<>();
    }

    public CompatHelper(int unused){
    }
    
    @Override
    public void b() {
    }

    @Override
    public void c() {
    }

    /**
     * extractMetadata calls this only after its check, so the data buffer arrives at position 0
     * and backed by an array whose offset is 0.
     */
    public abstract Metadata parseMetadata(MetadataInputBuffer metadataInputBuffer, ByteBuffer metadataInputBufferData);

    public abstract Typeface createFromFontInfos(Context context, FontInfo[] fonts, int style);

    public abstract Typeface createFromFamilyEntry(Context context, FamilyResourceEntry entry, Resources resources, int style);

    /**
     * The temp file is deleted on every path, after the Typeface has been built from it. A
     * RuntimeException or a false result from TypefaceCompatUtil.copyToFile gives null.
     */
    public Typeface createFromResources(Context context, Resources resources, int id, String path, int style) {
        File tempFile = TypefaceCompatUtil.getTempFile(context);
        Typeface typeface = null;
        if (tempFile == null) {
            return null;
        }
        try {
            if (TypefaceCompatUtil.copyToFile(tempFile, resources, id)) {
                typeface = Typeface.createFromFile(tempFile.getPath());
            }
            return typeface;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Same flow as createFromResources, with the bytes copied from inputStream. A null temp file,
     * a false copy result or a RuntimeException gives null, and once getTempFile succeeds the file
     * is deleted in finally on every path.
     */
    public Typeface createFromStream(Context context, InputStream inputStream) {
        File tempFile = TypefaceCompatUtil.getTempFile(context);
        Typeface typeface = null;
        if (tempFile == null) {
            return null;
        }
        try {
            if (TypefaceCompatUtil.copyToFile(tempFile, inputStream)) {
                typeface = Typeface.createFromFile(tempFile.getPath());
            }
            return typeface;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            tempFile.delete();
        }
    }

    public Metadata extractMetadata(MetadataInputBuffer metadataInputBuffer) {
        ByteBuffer metadataInputBufferData = metadataInputBuffer.data;
        // Rejects with IllegalArgumentException a buffer that has been partly read, is not
        // array-backed, or is a slice starting inside its array.
        Preconditions.checkArgument(metadataInputBufferData.position() == 0 && metadataInputBufferData.hasArray() && metadataInputBufferData.arrayOffset() == 0);
        return parseMetadata(metadataInputBuffer, metadataInputBufferData);
    }

    public FontInfo findBestMatch(FontInfo[] entries, int style) {
        FontInfo bestEntry = null;
        int bestScore = Integer.MAX_VALUE;
        // Bit 1 of style asks for bold and bit 2 for italic. Style 0 targets weight 400 upright,
        // and style 3 targets weight 700 italic.
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean targetItalic = (style & 2) != 0;

        for (FontInfo entry : entries) {
            // Weight distance counts twice and an italic mismatch adds only 1, so italics decide
            // only between entries whose weight distance is equal. For style 3, weight 700 upright
            // scores 1 and weight 600 italic scores 200, so the upright 700 wins.
            int score = Math.abs(entry.getWeight() - targetWeight) * 2 +
                    (entry.isItalic() == targetItalic ? 0 : 1);
            // The strict comparison keeps the earlier entry on a tie. An empty array returns null.
            if (bestEntry == null || bestScore > score) {
                bestEntry = entry;
                bestScore = score;
            }
        }
        return bestEntry;
    }

    public static void setTooltipText(View view, CharSequence tooltipText){
        // From API 26 the framework's View.setTooltipText handles the tooltip and the compat path
        // below is skipped.
        if(Build.VERSION.SDK_INT >= 26){
            view.setTooltipText(tooltipText);
            return;
        }
        TooltipCompatHandler pending = TooltipCompatHandler.pendingHandler;
        // A pending handler anchored to this view is cleared before the new text is applied.
        if(pending != null && pending.anchor == view)
            TooltipCompatHandler.setPendingHandler(null);
        // Null or empty text removes the tooltip. An active one on this view is hidden, the
        // long-click and hover listeners are cleared, and long clicks are turned off.
        if(TextUtils.isEmpty(tooltipText)){
            TooltipCompatHandler active = TooltipCompatHandler.activeHandler;
            if(active != null && active.anchor == view)
                active.hide();
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        // A handler is constructed for the view and text, and this method keeps no reference to
        // it.
        new TooltipCompatHandler(view, tooltipText);
    }

    /**
     * Only timeout == 1 turns keep-alive on; any other value turns it off.
     */
    public static void setKeepAlive(SocketChannel socketChannel, int timeout){
        try{
            socketChannel.socket().setKeepAlive(timeout == 1);
        }catch(IOException ioE){
            // Socket option failures arrive as IOException subclasses. Wrapping them in
            // UncheckedIOException lets callers skip a throws clause, and the other channel
            // setters below wrap the same way.
            throw new UncheckedIOException(ioE);
        }
    }
    
    public static void enableNoDelay(SocketChannel socketChannel){
        try{
            socketChannel.socket().setTcpNoDelay(true);
        }catch(IOException ioE){
            throw new UncheckedIOException(ioE);
        }
    }
    
    /**
     * Channels are switched in argument order. The first IOException stops the loop, leaving
     * earlier channels non-blocking and later ones untouched. No arguments means nothing is done.
     */
    public static void setNonBlocking(SelectableChannel ...channel) throws IOException{
        for(SelectableChannel record : channel){
            record.configureBlocking(false);
        }
    }

    public static void setReuseAddress(Channel channel){
        try{
            // Only server socket and socket channels get the option. A channel of any other type
            // passes through unchanged.
            if(channel instanceof ServerSocketChannel)
                ((ServerSocketChannel)channel).socket().setReuseAddress(true);
            else if(channel instanceof SocketChannel)
                ((SocketChannel)channel).socket().setReuseAddress(true);
                
        }catch(IOException ioE){
            throw new UncheckedIOException(ioE);
        }
    }
    
    /**
     * For a SocketChannel, size goes to setSendBufferSize, and an IOException is rethrown
     * unchecked.
     */
    public static void setSendBuffer(Channel channel, int size){
        try{
            if(channel instanceof ServerSocketChannel){
                ((ServerSocketChannel)channel).socket();
            }else if(channel instanceof SocketChannel){
                ((SocketChannel)channel).socket().setSendBufferSize(size);
            }
        }catch(IOException ioE){
            throw new UncheckedIOException(ioE);
        }
    }

    /**
     * Both server socket and socket channels receive the buffer size. Other channel types are left
     * alone.
     */
    public static void setReceiveBuffer(Channel channel, int size){
        try{
            if(channel instanceof ServerSocketChannel){
                ((ServerSocketChannel)channel).socket().setReceiveBufferSize(size);
            }else if(channel instanceof SocketChannel){
                ((SocketChannel)channel).socket().setReceiveBufferSize(size);
            }
        }catch(IOException ioE){
            throw new UncheckedIOException(ioE);
        }
    }
    
    /**
     * For a SocketChannel, the value is passed unchanged to setTrafficClass.
     */
    public static void setTrafficClass(Channel channel, int size){
        try{
            if(channel instanceof ServerSocketChannel){
                ((ServerSocketChannel)channel).socket();
            }else if(channel instanceof SocketChannel){
                ((SocketChannel)channel).socket().setTrafficClass(size);
            }
        }catch(IOException ioE){
            throw new UncheckedIOException(ioE);
        }
    }
    
    public static void setUniqueSpan(SpannableStringBuilder ssb, Object span, int start, int end){
        // getSpans returns spans of span's runtime class or its subclasses that touch the
        // start..end range.
        Object[] existing = ssb.getSpans(start, end, span.getClass());
        for(Object existingSpan : existing){
            // Only spans with exactly the same start, end and SPAN_EXCLUSIVE_EXCLUSIVE flags are
            // removed, and overlapping ones stay. With such a span of the same class on 2..5, a
            // new span on 2..5 replaces it, while one on 2..6 is added beside it.
            if(ssb.getSpanStart(existingSpan) == start &&
                    ssb.getSpanEnd(existingSpan) == end &&
                    ssb.getSpanFlags(existingSpan) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
               ssb.removeSpan(existingSpan);
        }
        ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The message comes first, the reverse of Objects.requireNonNull's order. A null obj throws
     * NullPointerException carrying that message.
     */
    public static void checkNotNull(String message, Object obj){
        if(obj == null)
            throw new NullPointerException(message);
    }
    
    /**
     * A null closeable does nothing. With no primary throwable, a failing close propagates. With
     * one, the close failure is added to it as suppressed instead of being thrown.
     */
    public static final void closeWithSuppression(Closeable closeable, Throwable throwable){
        try{
            if(closeable != null){
                if(throwable == null){
                    closeable.close();
                } else {
                    try{
                        closeable.close();
                    }catch(Throwable e){
                        throwable.addSuppressed(e);
                    }
                }
            }
        }catch(Throwable t){
            // A close failure with no primary throwable lands here and is rethrown unchanged
            // through sneakyThrow. A checked IOException therefore escapes even though the method
            // declares none.
            throw sneakyThrow(t);
        }
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        // First check the ColorStateList cache
        final Resources resources = context.getResources();
        final Resources.Theme theme = context.getTheme();
        // The cache key pairs the Resources with the Theme. Each key's SparseArray maps resource
        // ids to cached entries.
        final ColorStateListCacheKey key = new ColorStateListCacheKey(resources, theme);
        ColorStateList csl = null;
        synchronized (ColorStateListCache.lock) {
            SparseArray<ColorStateListCacheEntry> entries = ColorStateListCache.caches.get(key);
            if (entries != null && entries.size() > 0) {
                ColorStateListCacheEntry entry = entries.get(id);
                if (entry != null) {
                    // An entry is used only while its stored configuration equals the current one
                    // and its theme hash matches, where 0 stands for a null theme and otherwise
                    // theme.hashCode() must match.
                    if (entry.configuration.equals(resources.getConfiguration())
                            && (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())) {
                        csl = entry.value;
                    } else {
                        // Stale entry for another configuration or theme
                        entries.remove(id);
                    }
                }
            }
        }
        // The lock is released before any resource lookup or XML parsing. A hit returns without
        // that work, and a miss parses outside the lock.
        if (csl != null) {
            return csl;
        }

        ColorStateList parsedColor = null;
        // Check if it's a color state list.
        final ThreadLocal<TypedValue> typedValueThreadLocal = ColorStateListCache.typedValue;
        // Each thread reuses its own TypedValue from the shared ThreadLocal and creates one only
        // on its first call.
        TypedValue tv = typedValueThreadLocal.get();
        if (tv == null) {
            // Set it back to the cache
            tv = new TypedValue();
            typedValueThreadLocal.set(tv);
        }
        // With resolveRefs true, references are followed, so tv.type describes the final value
        // that decides between XML parsing and the framework below.
        resources.getValue(id, tv, true);

        // Only values that are not inline color ints are parsed from XML. Inline colors and failed
        // parses fall through to the framework.
        if (tv.type < TypedValue.TYPE_FIRST_COLOR_INT
                        || tv.type > TypedValue.TYPE_LAST_COLOR_INT) {
            // Not a supported inline color. Try to get it from XML.
            final XmlResourceParser parser = resources.getXml(id);
            try {
                parsedColor = ColorStateList.createFromXml(resources, parser, theme);
            } catch (Exception e) {
                // Any Exception during inflation is logged under the ResourcesCompat tag and
                // leaves parsedColor null.
                Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the "
                                + "framework", e);
            }
        }

        // Only lists parsed here are cached. Inline colors and framework results are fetched again
        // on each call.
        if (parsedColor != null) {
            synchronized (ColorStateListCache.lock) {
                WeakHashMap<ColorStateListCacheKey, SparseArray<ColorStateListCacheEntry>> caches = ColorStateListCache.caches;
                SparseArray<ColorStateListCacheEntry> entries = caches.get(key);
                // The per-key array is created on first use. caches is a WeakHashMap, so a mapping
                // drops once its key is no longer strongly reachable.
                if (entries == null) {
                    entries = new SparseArray<>();
                    caches.put(key, entries);
                }
                // The entry records the configuration and theme as of this call. The check above
                // compares them on later lookups.
                entries.append(id, new ColorStateListCacheEntry(parsedColor, key.resources.getConfiguration(), theme));
            }
            return parsedColor;
        }

        // Reached for inline color values and for failed or skipped parses. Resources resolves the
        // list itself with the theme.
        return resources.getColorStateList(id, theme);
    }

    public static Drawable getDrawable(Context context, int resourceid){
        // Delegates straight to Context.getDrawable, with no caching or theme override.
        return context.getDrawable(resourceid);
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one helper. It is built with
     * the first caller's context, and later contexts are ignored.
     */
    public static synchronized BaseDevice getHelper(Context context){
        if (platformHelper == null){
            // Checks run top to bottom and the first match wins, so a device matching several
            // rules gets the earliest one. A device matching none gets a plain BaseDevice.
            if(isDsDevice()){
                platformHelper = new DsdaDevice(context);
            } else if(isDscDevice()){
                platformHelper = new DscsDevice(context, 10);
            } else if(Build.BRAND.equalsIgnoreCase("Hisense") && Build.MODEL.startsWith("DM")){
                platformHelper = new HisenseDevice(context);
            } else if(isTpvDevice()){
                platformHelper = new DeviceController(context, 0);
            } else if(Build.MANUFACTURER.equalsIgnoreCase("Sony")){
                platformHelper = new DeviceController(context, 1);
            } else if(Build.MANUFACTURER.equalsIgnoreCase("Vestel")){
                platformHelper = new DeviceController(context, 2);
            } else if(Build.MANUFACTURER.equalsIgnoreCase("Amino")){
                platformHelper = new AminoDevice(context);
            } else {
                platformHelper = new BaseDevice(context, 10);
            }
        }

        return platformHelper;
    }
    
    /*
    * Gets a unique ID for the device.
    * A UUID is generated from the Android id, or from the device id when the Android id is missing or a known shared value
    * */
    public static String getDeviceUuid(Context context){
        String uuid = "";
        try{
            // ANDROID_ID is tried first. isInvalidId catches a null, empty or listed value before
            // it is hashed.
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(isInvalidId(uuid)){
                try{
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getDeviceId may return null, which stays invalid and is handled below. A
                    // SecurityException is swallowed, leaving the invalid Android id in place.
                    uuid = tm.getDeviceId();
                }catch(SecurityException e){}
            }

            // A valid id becomes a name-based UUID from its UTF-8 bytes, so the same id gives the
            // same UUID on every call. One listed invalid value has UUID form, so a derived UUID
            // equal to it is also replaced below.
            if(!isInvalidId(uuid))
                uuid = UUID.nameUUIDFromBytes(uuid.getBytes("utf8")).toString();

            // If neither the Android Id nor the device id is available, then generate a Random UUID
            if(isInvalidId(uuid)){
                //Generate a random UUID
                uuid = UUID.randomUUID().toString();
            }
            // The random UUID is not stored here, so a device with no usable id gets a new value
            // on each call.
            return uuid;
        }catch(UnsupportedEncodingException e){
            // Only the utf8 charset lookup can raise UnsupportedEncodingException, and it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /*
    * Create an Xmds client based on the configured xmds version
    * */
    public static XmdsV3Protocol createMonitor(Context context){
        // The stored version picks the client. 3 or below uses XmdsVersionedClient with 1, 4 uses
        // the same class with 0, 5 uses XmdsProtocol, 6 uses XmdsV6Client, and 7 or above uses
        // XmdsV7Client. All are built from DeviceIdentity.cmsAddress and cmsKey.
        int xmdsVersion = XmdsConfig.getXmdsVersion(context, true);
        if(xmdsVersion <=3 )
            return new XmdsVersionedClient(DeviceIdentity.cmsAddress, 1, DeviceIdentity.cmsKey);
        else if(xmdsVersion==4)
            return new XmdsVersionedClient(DeviceIdentity.cmsAddress, 0, DeviceIdentity.cmsKey);
        else if(xmdsVersion==5)
            return new XmdsProtocol(DeviceIdentity.cmsAddress, 0, DeviceIdentity.cmsKey);
        else if(xmdsVersion == 6)
            return new XmdsV6Client(DeviceIdentity.cmsAddress, 0, DeviceIdentity.cmsKey);
        else
            return new XmdsV7Client(DeviceIdentity.cmsAddress, 0, DeviceIdentity.cmsKey);
    }
    
    public static XmdsV3Protocol createMonitorFor(Context context, String address, String platform){
        // The version is fetched from address with ?what appended rather than read from config.
        // The mapping matches createMonitor up to 5, but every version from 6 up gets
        // XmdsV6Client, built with the given platform string in place of the key.
        int xmdsVersion = XmdsV3Protocol.fetchXmdsVersion(context, address + "?what", false);
        if(xmdsVersion <=3 )
            return new XmdsVersionedClient(address, 1, platform);
        else if(xmdsVersion==4)
            return new XmdsVersionedClient(address, 0, platform);
        else if(xmdsVersion==5)
            return new XmdsProtocol(address, 0, platform);
        else
            return new XmdsV6Client(address, 0, platform);
    }
    
    public static boolean isDscDevice(){
        String model = Build.MODEL;
        // Matches model dscs9x or dscs95, ignoring case, whatever the manufacturer.
        if(model.equalsIgnoreCase("dscs9x") || model.equalsIgnoreCase("dscs95"))
            return true;

        return false;
    }

    static public boolean isDsDevice(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Manufacturer dsdevices and model dsda1 must both match, ignoring case.
        if(manufacturer.equalsIgnoreCase("dsdevices") && model.equalsIgnoreCase("dsda1"))
            return true;

        return false;
    }

    static public boolean isTpvDevice(){
        String manufacturer = Build.MANUFACTURER;
        
        // The manufacturer alone decides, ignoring case.
        if(manufacturer.equalsIgnoreCase("TPV"))
            return true;

        return false;
    }

    public static boolean isInvalidId(String uuid){
        // Null or empty, or an exact case-sensitive match with one of three fixed strings, counts
        // as invalid.
        return Strings.isNullOrEmpty(uuid)||uuid.equals("9774d56d682e549c")||uuid.equals("19764045b48c416a")||uuid.equals("4c819f3c-3053-392a-bd53-76fe657e3c88");
    }

    /**
     * Finds the 'meta' table of the font in the buffer and reads its 'Emji' or 'emji'
     * entry as a flatbuffer table.
     */
    public static MetadataList readMetadataBox(MappedByteBuffer byteBuffer) throws IOException {
        final long START_METADATA = -1;
        // duplicate shares content but has its own position, limit and order, so the caller's
        // buffer is left as it was. Header fields are read onward from the starting position, and
        // table offsets found later are used as absolute indexes.
        ByteBuffer buffer = byteBuffer.duplicate();

        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(buffer.position() + 4);
        // After 4 skipped bytes, the table count is read as an unsigned 16-bit value. More than
        // 100 tables is treated as unreadable.
        int count = buffer.getShort() & 0xffff;
        if (count > 100) throw new IOException("Cannot read metadata.");

        ((Buffer) buffer).position(buffer.position() + 6);
        // -1 marks not found. Unsigned offsets read into a long are never negative, so it cannot
        // clash with a real start.
        long startMetadata = START_METADATA;
        // Each record is 16 bytes: a 4-byte tag, 4 skipped bytes, an unsigned 32-bit start offset
        // and 4 more skipped bytes. Records begin 12 bytes in, so record i sits at 12 + 16*i.
        for (int i = 0; i < count; i++) {
            //table tag
            final int tag = buffer.getInt();
            //skipping 4 bytes
            ((Buffer) buffer).position(buffer.position() + 4);

            final long start = buffer.getInt() & 0xffffffffL;

            //skipping 4 bytes
            ((Buffer) buffer).position(buffer.position() + 4);

            final int META = 0x6d657461;
            if (META == tag) {
                startMetadata = start;
                break;
            }
        }

        if (startMetadata != START_METADATA) {
            // Adding start minus the current position lands the buffer at absolute index
            // startMetadata. After stopping on record 2 from position 0 it sits at 60, so a start
            // of 1000 adds 940.
            int toAdd = (int) (startMetadata - buffer.position());
            ((Buffer) buffer).position(buffer.position() + toAdd);

            //skipping 12 bytes
            ((Buffer) buffer).position(buffer.position() + 12);

            // After 12 skipped bytes, the item count is an unsigned 32-bit value, followed by
            // 12-byte items of type, offset and an unread length.
            final long itemCount = buffer.getInt() & 0xffffffffL;
            for (int i = 0; i < itemCount; i++) {
                //type
                final int type = buffer.getInt();
                //offset
                final long offset = buffer.getInt() & 0xffffffffL;
                //length
                buffer.getInt();
                final int EMJI_UPPER = 0x456d6a69;
                final int EMJI_LOWER = 0x656d6a69;
                if (EMJI_UPPER == type || EMJI_LOWER == type) {
                    ((Buffer) buffer).position((int) (offset + startMetadata));
                    MetadataList table = new MetadataList();
                    // The matched data is read little-endian from here on, and the returned table
                    // keeps this same duplicate buffer.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The 32-bit value at the current position is a forward offset to the table. A
                    // value of 12 read at 1040 puts tableStart at 1052.
                    int tableStart = buffer.position() + buffer.getInt(buffer.position());
                    table.buffer = buffer;
                    table.tableStart = tableStart;
                    // The signed value stored at the table start points back to the vtable, so
                    // vtableStart is the table start minus that value.
                    int vtableStart = table.vtableStart = tableStart - buffer.getInt(tableStart);
                    // If the value at 1052 is 8, vtableStart is 1044, and the 16-bit little-endian
                    // value there becomes vtableSize.
                    table.vtableSize = buffer.getShort(vtableStart);
                    return table;
                }
            }
        }

        // Reached when no meta table is found, or when none of its items has either emji type.
        throw new IOException("Cannot read metadata.");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
