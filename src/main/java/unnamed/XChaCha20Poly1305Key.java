/*
 * A protobuf-lite message for Tink that holds an integer version and key bytes under field numbers
 * 1 and 3. A static block creates and registers the default instance, which serves as the
 * prototype for builders and parsing. The lite runtime drives the message through method i, which
 * returns a new instance, a builder, the default, the schema's field list or a lazily shared
 * parser.
 */
package unnamed;

import com.google.crypto.tink.proto.XChaCha20Poly1305KeyOrBuilder;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.Parser;
import com.google.crypto.tink.shaded.protobuf.RawMessageInfo;

public final class XChaCha20Poly1305Key extends GeneratedMessageLite implements XChaCha20Poly1305KeyOrBuilder {
    private static final XChaCha20Poly1305Key DEFAULT_INSTANCE;
    public static final int KEY_VALUE_FIELD_NUMBER = 3;
    private static volatile Parser<XChaCha20Poly1305Key> PARSER = null;
    public static final int VERSION_FIELD_NUMBER = 1;
    /**
     * Starts as ByteString.EMPTY, so getKeyValue returns a non-null value before any key is set.
     */
    private ByteString keyValue_ = ByteString.EMPTY;
    private int version_;

    static {
        XChaCha20Poly1305Key defaultInstance = new XChaCha20Poly1305Key();
        DEFAULT_INSTANCE = defaultInstance;
        // Registering at class load makes the default available to the runtime before any parse or
        // builder call.
        GeneratedMessageLite.registerDefaultInstance(XChaCha20Poly1305Key.class, defaultInstance);
    }

    public static void clearVersion(XChaCha20Poly1305Key key) {
        key.version_ = 0;
    }

    public static void setKeyValue(XChaCha20Poly1305Key key, ByteStringValue keyValue) {
        key.getClass();
        key.keyValue_ = keyValue;
    }

    public static XChaCha20Poly1305KeyBuilder newBuilder() {
        return (XChaCha20Poly1305KeyBuilder) DEFAULT_INSTANCE.h();
    }

    public static XChaCha20Poly1305Key parseFrom(ByteString data, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        // Parses with the default instance as the prototype; malformed bytes raise
        // InvalidProtocolBufferException.
        return (XChaCha20Poly1305Key) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistryLite);
    }

    public final ByteString getKeyValue() {
        return this.keyValue_;
    }

    public final int getVersion() {
        return this.version_;
    }

    // Dispatches the generated-message operations by their index.
    @Override
    public final Object i(int method) {
        switch (DrawableFactory.ordinalOf(method)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                // Names the two backing fields, which the lite runtime finds by name, so renaming
                // version_ or keyValue_ means updating these strings too.
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"version_", "keyValue_"});
            case 3:
                return new XChaCha20Poly1305Key();
            case 4:
                return new XChaCha20Poly1305KeyBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<XChaCha20Poly1305Key> parser = PARSER;
                if (parser == null) {
                    // Double-checked locking: the volatile PARSER publishes the parser across
                    // threads, and the second read under the class lock stops two racing threads
                    // from each installing their own.
                    synchronized (XChaCha20Poly1305Key.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new XChaCha20Poly1305KeyParser();
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                TinkMediaAdapter.throwUnsupported();
                return null;
        }
    }
}
