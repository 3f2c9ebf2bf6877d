/*
 * Stand-in for Flutter's StandardMessageCodec, which a platform view factory names for its creation
 * arguments. The stand-in host passes those arguments as Java objects, so nothing is encoded.
 */
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {
    }
}
