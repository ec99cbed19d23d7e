/*
 * Groups several single-method media3 and Tink adapters in one class. The int variant given to the
 * constructor picks the branch taken inside apply and d. apply converts between extractors, Cue
 * objects, bundles and subtitles. d turns a serialized key record into an AES-EAX, AES-CMAC,
 * AES-GCM-SIV, AES-GCM or ChaCha20-Poly1305 key after checking its type URL, proto version, sizes
 * and output prefix. constructPrimitive, buildCacheKey, decode and getDebugPreviewSurfaceView
 * never read variant. The static throw helpers share no state: each builds a message from its
 * arguments and throws at once.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.text.Cue;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.exoplayer.image.BitmapFactoryImageDecoder;
import androidx.media3.exoplayer.source.BundledExtractorsAdapter;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.CuesWithTimingSubtitle;

import com.google.common.base.Function;
import com.google.crypto.tink.internal.KeyParser$KeyParsingFunction;
import com.google.crypto.tink.internal.KeySerializer$KeySerializationFunction;
import com.google.crypto.tink.internal.ParametersParser$ParametersParsingFunction;
import com.google.crypto.tink.internal.ParametersSerializer$ParametersSerializationFunction;
import com.google.crypto.tink.internal.PrimitiveConstructor$PrimitiveConstructionFunction;
import com.google.crypto.tink.shaded.protobuf.ByteString;

import java.io.EOFException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.concurrent.TimeoutException;

/*
 * Shared implementation of several single-method media and Tink interfaces;
 * the variant chosen at construction selects the behaviour.
 * */
public final class TinkMediaAdapter implements
        PrimitiveConstructor$PrimitiveConstructionFunction,
        KeyParser$KeyParsingFunction,
        ParametersSerializer$ParametersSerializationFunction,
        ParametersParser$ParametersParsingFunction,
        KeySerializer$KeySerializationFunction,
        BitmapFactoryImageDecoder.BitmapDecoder,
        Function,
        CacheKeyFactory,
        DebugViewProvider {
    /**
     * Set once at construction. Only apply (17, 25, 26, 27 or other) and d (7, 3, 9, 8 or other)
     * branch on it.
     */
    public final int variant;

    public TinkMediaAdapter(int variant) {
        this.variant = variant;
    }

    public static void throwUnsupported() {
        throw new UnsupportedOperationException();
    }

    /**
     * Appends i1 as a number and then i2 as a char. For example, str "bad ", i1 5 and i2 65 give
     * "bad 5A".
     */
    public static void throwIllegalArgumentChar(int i1, int i2, String str) {
        String message = str + i1;
        throw new IllegalArgumentException(message + (char) i2);
    }

    /**
     * The literal holds a backslash followed by n, not a newline, and the message ends with an
     * ellipsis character. For example, j 8 and content "abc" give \n not found: limit=8
     * content=abc….
     */
    public static void throwEofNotFound(long j, Object content) throws EOFException {
        throw new EOFException("\\n not found: limit=" + j + " content=" + content + '\u2026');
    }

    /**
     * Built by string concatenation as obj1, " for ", obj2, so a null argument shows up as "null".
     */
    public static void throwTimeout(Object obj1, Object obj2) throws TimeoutException {
        throw new TimeoutException(obj1 + " for " + obj2);
    }

    public static void throwIllegalArgument(String str) {
        throw new IllegalArgumentException(str);
    }

    /**
     * Joins the two parts with no separator: "bad: " and 7 give "bad: 7".
     */
    public static void throwNumberFormat(String str1, Object obj2) {
        throw new NumberFormatException(str1 + obj2);
    }

    public static void throwIllegalFormat(String str, Object[] obj2) {
        // If the pattern does not fit the arguments, String.format itself throws an
        // IllegalFormatException (a subtype of IllegalArgumentException) before this one is built.
        throw new IllegalArgumentException(String.format(str, obj2));
    }

    public static void throwEof() throws EOFException {
        throw new EOFException();
    }

    public static void throwUnsupportedMessage(String str) {
        throw new UnsupportedOperationException(str);
    }

    /**
     * Same message shape as throwNumberFormat, but thrown as IllegalArgumentException.
     */
    public static void throwIllegalArgumentValue(String str1, Object obj2) {
        throw new IllegalArgumentException(str1 + obj2);
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    public static void throwNullPointer(String str) {
        throw new NullPointerException(str);
    }

    public static void throwIllegalArgumentWithValue(String str1, Object obj2) {
        throw new IllegalArgumentException(str1 + obj2);
    }

    /**
     * Builds the CMAC primitive first and returns it only when ToastUtils.isFipsCompatible(1)
     * holds. Otherwise the message goes to ErrorHelper.fail, and null is returned if that call
     * comes back. The argument is not read.
     */
    @Override
    public final Object constructPrimitive(CloseableKt closeableKt1) {
        CmacPrimitive primitive = new CmacPrimitive();
        if (ToastUtils.isFipsCompatible(1)) {
            return primitive;
        }
        ErrorHelper.fail("Can not use AES-CMAC in FIPS-mode.");
        return null;
    }

    /**
     * Each case casts obj to the type its operation needs, so an input of any other type throws
     * ClassCastException.
     */
    @Override
    public final Object apply(Object obj) {
        switch (variant) {
            case 17: {
                return BundledExtractorsAdapter.a((Extractor) obj);
            }
            case 25: {
                return ((Cue) obj).toSerializableBundle();
            }
            case 26: {
                return Cue.fromBundle((Bundle) obj);
            }
            case 27: {
                return ((Cue) obj).toBinderBasedBundle();
            }
            // Any variant other than 17, 25, 26 and 27 lands here and expects a CuesWithTiming.
            default: {
                return CuesWithTimingSubtitle.a((CuesWithTiming) obj);
            }
        }
    }

    /**
     * Passes the spec unchanged to CacheKeyFactory.c; variant is not consulted.
     */
    @Override
    public String buildCacheKey(DataSpec spec) {
        return CacheKeyFactory.c(spec);
    }

    /**
     * Every branch follows the same order. It rejects a wrong type URL, parses the proto from the
     * value bytes with an empty extension registry, requires version 0 and checks sizes. It then
     * maps the output-prefix ordinal to a variant, wraps the raw key bytes in CryptoData and
     * builds the key with the record's id requirement. Variant 7 parses EAX, 3 CMAC, 9 GCM-SIV, 8
     * GCM, and any other value ChaCha20-Poly1305.
     */
    @Override
    public final CloseableKt d(KeyData keyData1) throws GeneralSecurityException {
        switch (variant) {
            case 7:
            {
                // throwIllegalArgument is called before the try, so a wrong URL leaves d as an
                // IllegalArgumentException rather than reaching the parse-failure handler.
                if (!((String) keyData1.typeUrl).equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
                    throwIllegalArgument("Wrong type URL in call to AesEaxParameters.parseParameters");
                }
                try {
                    AesEaxKeyProto eaxProto = AesEaxKeyProto.parseFrom((ByteString) keyData1.value, ExtensionRegistries.empty());
                    // This GeneralSecurityException is not an InvalidProtoException, so the catch
                    // below lets it propagate out of d.
                    if (eaxProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // Starts at the no-prefix variant. Ordinal 3 keeps it, ordinal 1 switches to
                    // the Tink variant, and ordinals 2 and 4 switch to the crunchy variant.
                    FloatTransform floatTransform1 = FloatTransform.AES_EAX_NO_PREFIX;
                    int i = eaxProto.getKeyValue().size();
                    // Only 16, 24 and 32 pass. A 20-byte key falls to the default case and throws
                    // "Invalid key size 20; ...", which is itself a GeneralSecurityException.
                    switch (i) {
                        case 16:
                        case 24:
                        case 32:
                            int ivSize = eaxProto.getParams().getIvSize();
                            // The IV size is checked only after the key size passes. An ivSize of
                            // 8 skips this block and reaches the IV-size exception.
                            if ((ivSize == 12) || (ivSize == 16)) {
                                OutputPrefixType prefix = (OutputPrefixType) keyData1.outputPrefixType;
                                FloatTransform variant;
                                int ordinal = prefix.ordinal();
                                switch (ordinal) {
                                    case 1:
                                        floatTransform1 = FloatTransform.AES_EAX_TINK;
                                        variant = floatTransform1;
                                        break;
                                    case 2:
                                    case 4:
                                        floatTransform1 = FloatTransform.AES_EAX_CRUNCHY;
                                        variant = floatTransform1;
                                        break;
                                    case 3:
                                        variant = floatTransform1;
                                        break;
                                    // Ordinal 0, or any ordinal above 4, is rejected, and the
                                    // message includes prefix.b().
                                    default:
                                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefix.b());
                                }
                                EaxParameters eaxParametersProto = new EaxParameters(i, ivSize, 16, variant);
                                // The builder's slots are cleared before being filled with the
                                // parameters, then the wrapped key bytes, then the id requirement.
                                // buildEaxKey reads all three.
                                KeyBuilder keyBuilderProto = new KeyBuilder(3);
                                keyBuilderProto.second = null;
                                keyBuilderProto.third = null;
                                keyBuilderProto.first = eaxParametersProto;
                                byte[] keyBytes = eaxProto.getKeyValue().toByteArray();
                                CryptoData primitiveKeyData1 = new CryptoData(4, ByteWrapper.wrap(keyBytes));
                                keyBuilderProto.second = primitiveKeyData1;
                                keyBuilderProto.third = (Integer) keyData1.idRequirement;
                                return keyBuilderProto.buildEaxKey();
                            }
                            throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", ivSize));
                        default:
                            throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", i));
                    }
                } catch (InvalidProtoException e) {
                    ErrorHelper.fail("Parsing AesEaxcKey failed");
                    return null;
                }
            }
            case 3:
            {
                if (!((String) keyData1.typeUrl).equals("type.googleapis.com/google.crypto.tink.AesCmacKey")) {
                    throwIllegalArgument("Wrong type URL in call to AesCmacParameters.parseParameters");
                }
                try {
                    AesCmacKeyProto CMACProto = AesCmacKeyProto.parseFrom((ByteString) keyData1.value, ExtensionRegistries.empty());
                    if (CMACProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // CMAC builds in two stages. A parameters builder first receives the key size,
                    // tag size and prefix variant, and its result then fills a second builder that
                    // makes the key.
                    KeyBuilder keyBuilder1 = new KeyBuilder(2);
                    keyBuilder1.first = null;
                    keyBuilder1.second = null;
                    keyBuilder1.third = FloatTransform.AES_CMAC_DEFAULT;
                    // The key length goes straight to setKeySizeBytes. An IllegalArgumentException
                    // from this call or from a later builder in the try is handled by the catch
                    // below.
                    keyBuilder1.setKeySizeBytes(CMACProto.getKeyValue().size());
                    int tag = CMACProto.getParams().getTagSize();
                    // Tags of 10 to 16 bytes inclusive pass. A tag of 8 throws a
                    // GeneralSecurityException whose message ToastUtils.appendNumber builds from 8
                    // and the prefix text.
                    if (tag >= 10 && tag <= 16) {
                        keyBuilder1.second = tag;
                        // Unlike the other branches, CMAC maps the output prefix through
                        // CmacVariants.fromOutputPrefix rather than a local ordinal switch.
                        keyBuilder1.third = CmacVariants.fromOutputPrefix((OutputPrefixType) keyData1.outputPrefixType);
                        CmacParameters parameters = keyBuilder1.buildCmacParameters();
                        KeyBuilder keyBuilder = new KeyBuilder(1);
                        keyBuilder.second = null;
                        keyBuilder.third = null;
                        keyBuilder.first = parameters;
                        byte[] keyBytes = CMACProto.getKeyValue().toByteArray();
                        CryptoData primitiveKeyData1 = new CryptoData(4, ByteWrapper.wrap(keyBytes));
                        keyBuilder.second = primitiveKeyData1;
                        keyBuilder.third = (Integer) keyData1.idRequirement;
                        return keyBuilder.buildCmacKey();
                    }
                    throw new GeneralSecurityException(ToastUtils.appendNumber(tag, "Invalid tag size for AesCmacParameters: "));
                } catch (InvalidProtoException | IllegalArgumentException e) {
                    ErrorHelper.fail("Parsing AesCmacKey failed");
                    return null;
                }
            }
            case 9:
            {
                if (!((String) keyData1.typeUrl).equals("type.googleapis.com/google.crypto.tink.AesGcmSivKey")) {
                    throwIllegalArgument("Wrong type URL in call to AesGcmSivParameters.parseParameters");
                }
                try {
                    AesGcmSivKeyProto gcmSivProto = AesGcmSivKeyProto.parseFrom((ByteString) keyData1.value, ExtensionRegistries.empty());
                    if (gcmSivProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // GCM-SIV accepts only 16- or 32-byte keys, so a 24-byte key that EAX and GCM
                    // allow throws the size exception here with 24.
                    FloatTransform floatTransform2 = FloatTransform.AES_GCM_SIV_NO_PREFIX;
                    int i = gcmSivProto.getKeyValue().size();
                    switch (i) {
                        case 16:
                        case 32:
                            OutputPrefixType prefix = (OutputPrefixType) keyData1.outputPrefixType;
                            int ordinal = prefix.ordinal();
                            FloatTransform variant;
                            // Same mapping as EAX, with separate cases: ordinal 1 gives Tink, 2
                            // and 4 give crunchy, and 3 keeps no-prefix.
                            switch (ordinal) {
                                case 1:
                                    floatTransform2 = FloatTransform.AES_GCM_SIV_TINK;
                                    variant = floatTransform2;
                                    break;
                                case 2:
                                    floatTransform2 = FloatTransform.AES_GCM_SIV_CRUNCHY;
                                    variant = floatTransform2;
                                    break;
                                case 3:
                                    variant = floatTransform2;
                                    break;
                                case 4:
                                    floatTransform2 = FloatTransform.AES_GCM_SIV_CRUNCHY;
                                    variant = floatTransform2;
                                    break;
                                default:
                                    throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefix.b());
                            }
                            // GCM-SIV parameters take only the key size and variant, with no IV or
                            // other size argument.
                            GcmSivParameters gcmSivParametersProto = new GcmSivParameters(i, variant);
                            KeyBuilder keyBuilderProto = new KeyBuilder(5);
                            keyBuilderProto.second = null;
                            keyBuilderProto.third = null;
                            keyBuilderProto.first = gcmSivParametersProto;
                            byte[] bytes = gcmSivProto.getKeyValue().toByteArray();
                            CryptoData primitiveKeyData1 = new CryptoData(4, ByteWrapper.wrap(bytes));
                            keyBuilderProto.second = primitiveKeyData1;
                            keyBuilderProto.third = (Integer) keyData1.idRequirement;
                            return keyBuilderProto.buildGcmSivKey();
                        default:
                            throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", i));
                    }
                } catch (InvalidProtoException e) {
                    ErrorHelper.fail("Parsing AesGcmSivKey failed");
                    return null;
                }
            }
            case 8:
            {
                if (!((String) keyData1.typeUrl).equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
                    throwIllegalArgument("Wrong type URL in call to AesGcmParameters.parseParameters");
                }
                try {
                    AesGcmKeyProto aesGcmProto = AesGcmKeyProto.parseFrom((ByteString) keyData1.value, ExtensionRegistries.empty());
                    if (aesGcmProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    FloatTransform floatTransform1 = FloatTransform.AES_GCM_NO_PREFIX;
                    int i = aesGcmProto.getKeyValue().size();
                    // GCM accepts 16, 24 or 32 bytes like EAX. It has no IV field to read, so
                    // fixed values 12 and 16 go to the parameters constructor.
                    if (i == 16 || i == 24 || i == 32) {
                        OutputPrefixType prefix = (OutputPrefixType) keyData1.outputPrefixType;
                        int ordinal = prefix.ordinal();
                        FloatTransform variant;
                        switch (ordinal) {
                            case 1:
                                floatTransform1 = FloatTransform.AES_GCM_TINK;
                                variant = floatTransform1;
                                break;
                            case 2:
                                floatTransform1 = FloatTransform.AES_GCM_CRUNCHY;
                                variant = floatTransform1;
                                break;
                            case 3:
                                variant = floatTransform1;
                                break;
                            case 4:
                                floatTransform1 = FloatTransform.AES_GCM_CRUNCHY;
                                variant = floatTransform1;
                                break;
                            default:
                                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefix.b());
                        }
                        GcmParameters h6Proto = new GcmParameters(i, 12, 16, variant);
                        KeyBuilder builderProto = new KeyBuilder(4);
                        builderProto.second = null;
                        builderProto.third = null;
                        builderProto.first = h6Proto;
                        byte[] keyBytes = aesGcmProto.getKeyValue().toByteArray();
                        CryptoData primitiveKeyData1 = new CryptoData(4, ByteWrapper.wrap(keyBytes));
                        builderProto.second = primitiveKeyData1;
                        builderProto.third = (Integer) keyData1.idRequirement;
                        return builderProto.buildGcmKey();
                    }
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", i));
                } catch (InvalidProtoException e) {
                    ErrorHelper.fail("Parsing AesGcmKey failed");
                    return null;
                }
            }
            // Any variant other than 7, 3, 9 and 8 is treated as a ChaCha20-Poly1305 record.
            default:
            {
                if (!((String) keyData1.typeUrl).equals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key")) {
                    throwIllegalArgument("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters");
                }
                try {
                    ChaCha20Poly1305KeyProto chacha20Proto = ChaCha20Poly1305KeyProto.parseFrom((ByteString) keyData1.value, ExtensionRegistries.empty());
                    // Here the version test guards the build path: version 0 enters it, and any
                    // other version reaches the throw after the block. That throw also escapes the
                    // catch.
                    if (chacha20Proto.getVersion() == 0) {
                        // There is no starting variant. Each accepted ordinal assigns one
                        // explicitly, with ordinal 3 giving CHACHA_NO_PREFIX.
                        FloatTransform variant;
                        OutputPrefixType prefix = (OutputPrefixType) keyData1.outputPrefixType;
                        int ordinal = prefix.ordinal();
                        switch (ordinal) {
                            case 1:
                                variant = FloatTransform.CHACHA_TINK;
                                break;
                            case 2:
                                variant = FloatTransform.CHACHA_CRUNCHY;
                                break;
                            case 3:
                                variant = FloatTransform.CHACHA_NO_PREFIX;
                                break;
                            case 4:
                                variant = FloatTransform.CHACHA_CRUNCHY;
                                break;
                            default:
                                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefix.b());
                        }
                        ByteString bytes = chacha20Proto.getKeyValue();
                        byte[] keyBytes = bytes.toByteArray();
                        CryptoData keyData2 = new CryptoData(4, ByteWrapper.wrap(keyBytes));
                        // The key comes from a single ChaChaKeys.create call taking the variant,
                        // the wrapped bytes and the id requirement, with no builder involved.
                        return ChaChaKeys.create(variant, keyData2, (Integer) keyData1.idRequirement);
                    }
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                } catch (InvalidProtoException e) {
                    ErrorHelper.fail("Parsing ChaCha20Poly1305Key failed");
                    return null;
                }
            }
        }
    }

    /**
     * Passes data and length unchanged to the factory's static helper; variant is not consulted.
     */
    @Override
    public Bitmap decode(byte[] data, int length) {
        return BitmapFactoryImageDecoder.Factory.a(data, length);
    }

    /**
     * Passes both ints unchanged to DebugViewProvider.b; variant is not consulted.
     */
    @Override
    public SurfaceView getDebugPreviewSurfaceView(int i, int i2) {
        return DebugViewProvider.b(i, i2);
    }
}
