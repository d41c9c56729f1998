// Stands in for media3's Metadata (a list of metadata entries); only the type is used here.
package androidx.media3.common;

public final class Metadata {
}
