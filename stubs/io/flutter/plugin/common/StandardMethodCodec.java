/*
 * Stand-in for Flutter's StandardMethodCodec. The stand-in messenger passes calls as Java objects,
 * so nothing is encoded; the codec only names the format a channel was made with.
 */
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }
}
