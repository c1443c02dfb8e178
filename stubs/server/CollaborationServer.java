/*
 * Stand-in for the collaboration server (协作端) of the secure core, which cannot be had.
 * Every signing and encryption key of the SDK is split between the device and this server, and the
 * server checks the PINs. This replacement keeps the PIN hashes and its key shares in memory for its
 * life, does its half of the SM2 maths with the project's own SM2 code, and answers the SDK's
 * requests (POST form field JsonString holding a Message; the reply is a returnData whose header
 * carries ErrorCode "0" on success). It binds 127.0.0.1 on a free port and serves the path of
 * HttpCode.getHttpURL(); point the SDK at it with new HttpCode().setHttp("http://") and a
 * ServerInfo("127.0.0.1", port()).
 */
package server;

import com.google.gson.Gson;
import com.melvinix.securecore.CoreLib;
import com.melvinix.securecore.bean.HttpCode;
import com.melvinix.securecore.bean.Message;
import com.melvinix.securecore.bean.Message_Content;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.returnData;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2Utils;
import com.melvinix.securecore.interfaces.OriginInterfaces.SignJni;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests pass from exchange to answer, which is synchronized so that the two maps change for one
 * request at a time, and then to serve, which picks a handler by buss_id. A handler fills the
 * reply's content or throws, and any failure swaps in empty content with an error code.
 * Registration (14) must come first, since its PIN_ID keys every later call. A signing key (1)
 * must exist before 2, 17 or 19, and an encryption key (from 19 or 16) before 8. share() accepts a
 * key ID only for its own PIN_ID and kind, and deleting an application (15) drops every share of
 * that PIN_ID.
 */
public class CollaborationServer {

    /** SM2 encryption algorithm id, as the SDK passes it to SignJni. */
    private static final int SGD_SM2_3 = 0x00020100;

    /** The PIN hashes of one application: the admin PIN's SM3 hash and the second half of the user PIN's. */
    private static final class Pins {
        String adminHash;
        String userHalf;
    }

    /** The server's share of a key: d2 of a signing key, or dB of an encryption key (d = 2·dA − dB). */
    private static final class Share {
        final String pinId;
        final boolean signing;
        final BigInteger d;

        Share(String pinId, boolean signing, BigInteger d) {
            this.pinId = pinId;
            this.signing = signing;
            this.d = d;
        }
    }

    /** A refused request: the reply carries code as its ErrorCode. */
    private static final class Refused extends Exception {
        final ResultCode code;

        Refused(ResultCode code, String info) {
            super(info);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final SM2 sm2 = SM2.Instance();                    // curve, G and n for the server's own point maths
    private final Map<String, Pins> pins = new HashMap<>();    // PIN_ID -> PIN hashes
    private final Map<String, Share> shares = new HashMap<>(); // key ID -> server share
    private final PKI_DATA signaturePublicKey = new PKI_DATA(); // the server's own signature key pair
    private final PKI_DATA signaturePrivateKey = new PKI_DATA();

    private CollaborationServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(HttpCode.getHttpURL(), this::exchange);
        new SM2Utils().generateKeyPair(signaturePublicKey, signaturePrivateKey);
    }

    /**
     * Starts a server on 127.0.0.1 on a free port and makes its signature public key the one
     * CoreLib.SDF_GetServerPub returns.
     */
    public static CollaborationServer start() {
        try {
            CollaborationServer server = new CollaborationServer();
            server.http.start();
            CoreLib.setServerPub(hexOf(server.signaturePublicKey));
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's signature public key 04||X||Y (CoreLib.SDF_GetServerPub gives its X||Y). */
    public byte[] signaturePublicKey() {
        return signaturePublicKey.getValue().clone();
    }

    /**
     * The private half (32 bytes), for a test that plays the server's side of a sealed envelope:
     * SKF_OpenEnvelopeaAndVerifySign checks the envelope's signature with the server's key.
     */
    public byte[] signaturePrivateKey() {
        return signaturePrivateKey.getValue().clone();
    }

    public static void main(String[] args) {
        CollaborationServer server = start();
        System.out.println("collaboration server on 127.0.0.1 port " + server.port() + " path " + HttpCode.getHttpURL());
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        byte[] reply = gson.toJson(answer(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * OkHttpUtils.postJson and ApplicationAndContainerUtils.sendMessageToServerInfo send a url-encoded
     * form.
     */
    private synchronized returnData answer(String body) {
        returnData reply = new returnData();
        Message message = null;
        try {
            String json = null;
            for (String field : body.split("&")) {
                if (field.startsWith("JsonString=")) {
                    json = field.substring("JsonString=".length());
                }
            }
            if (json != null) {
                json = URLDecoder.decode(json, "UTF-8");
            }
            message = json == null ? null : gson.fromJson(json, Message.class);
            if (message == null || message.getHeader() == null || message.getContent() == null) {
                throw new Refused(ResultCode.SAR_SERVER_INVALIDPARAMERR, "no JsonString message");
            }
            reply.getMessage_header().setBuss_id(message.getHeader().getBuss_id());
            reply.getMessage_header().setVersion(message.getHeader().getVersion());
            serve(String.valueOf(message.getHeader().getBuss_id()), message.getContent(), reply);
            reply.getMessage_header().setErrorCode("0");
            reply.getMessage_header().setErrorInfo("success");
        } catch (Refused r) {
            reply.setMessage_content(new returnData().getMessage_content());
            reply.getMessage_header().setErrorCode(String.valueOf(r.code.value()));
            reply.getMessage_header().setErrorInfo(r.getMessage());
        } catch (RuntimeException | IOException e) {
            // unparsable JSON, bad hex, a point off the curve...
            reply.setMessage_content(new returnData().getMessage_content());
            reply.getMessage_header().setErrorCode(String.valueOf(ResultCode.SAR_SERVER_INVALIDPARAMERR.value()));
            reply.getMessage_header().setErrorInfo("malformed request: " + e);
        }
        return reply;
    }

    private void serve(String bussId, Message_Content in, returnData reply) throws Refused {
        switch (bussId) {
            case "14": registerPins(in, reply); break;
            case "15": deleteApplication(in); break;
            case "11": checkUserPin(in); break;
            case "18": checkAdminPin(pins(in), in.getAdminPIN()); break;
            case "12": changePin(in); break;
            case "13": unblockPin(in); break;
            case "1": generateSigningKey(in, reply); break;
            case "2": coSign(in, reply); break;
            case "19": generateEncryptionKey(in, reply); break;
            case "8": coDecrypt(in, reply); break;
            case "17": decryptWithSigningKey(in, reply); break;
            case "16": importEncryptionKeyPair(in, reply); break;
            default: throw new Refused(ResultCode.SAR_SERVEROPCODEERROR, "unknown buss_id " + bussId);
        }
    }

    // ---------------------------------------------------------------- PINs

    /** 14: AdminPIN is the admin PIN's hash, UserPIN the second half of the user PIN's hash. */
    private void registerPins(Message_Content in, returnData reply) throws Refused {
        Pins p = new Pins();
        p.adminHash = hex(in.getAdminPIN(), "AdminPIN");
        p.userHalf = hex(in.getUserPIN(), "UserPIN");
        String pinId = newId(16);
        pins.put(pinId, p);
        reply.getMessage_content().setPIN_ID(pinId);
    }

    /** 15: forgets the application's PINs and keys once the admin PIN hash matches. */
    private void deleteApplication(Message_Content in) throws Refused {
        checkAdminPin(pins(in), in.getAdminPIN());
        String pinId = in.getPIN_ID();
        pins.remove(pinId);
        shares.values().removeIf(s -> s.pinId.equals(pinId));
    }

    /** 11 (and the PIN of 1, 2, 19): PIN is the second half of the user PIN's hash. */
    private void checkUserPin(Message_Content in) throws Refused {
        Pins p = pins(in);
        if (!p.userHalf.equals(hex(in.getPIN(), "PIN"))) {
            throw new Refused(ResultCode.SAR_SERVER_PININCORRECT, "user PIN incorrect");
        }
    }

    private void checkAdminPin(Pins p, String adminHash) throws Refused {
        if (!p.adminHash.equals(hex(adminHash, "AdminPIN"))) {
            throw new Refused(ResultCode.SAR_SERVER_PININCORRECT, "admin PIN incorrect");
        }
    }

    /** 12: OldPIN / NewPIN are full hashes for ADMIN_TYPE and second halves for USER_TYPE. */
    private void changePin(Message_Content in) throws Refused {
        Pins p = pins(in);
        String oldPin = hex(in.getOldPIN(), "OldPIN");
        String newPin = hex(in.getNewPIN(), "NewPIN");
        if ("ADMIN_TYPE".equals(in.getPinType())) {
            checkAdminPin(p, oldPin);
            p.adminHash = newPin;
        } else if ("USER_TYPE".equals(in.getPinType())) {
            if (!p.userHalf.equals(oldPin)) {
                throw new Refused(ResultCode.SAR_SERVER_PININCORRECT, "user PIN incorrect");
            }
            p.userHalf = newPin;
        } else {
            throw new Refused(ResultCode.SAR_SERVER_INVALIDPARAMERR, "PinType " + in.getPinType());
        }
    }

    /** 13: sets the user PIN's second half (NewPIN) once the admin PIN hash matches. */
    private void unblockPin(Message_Content in) throws Refused {
        Pins p = pins(in);
        checkAdminPin(p, in.getAdminPIN());
        p.userHalf = hex(in.getNewPIN(), "NewPIN");
    }

    private Pins pins(Message_Content in) throws Refused {
        Pins p = in.getPIN_ID() == null ? null : pins.get(in.getPIN_ID());
        if (p == null) {
            throw new Refused(ResultCode.SAR_SERVER_NO_RECORD, "unknown PIN_ID " + in.getPIN_ID());
        }
        return p;
    }

    // ---------------------------------------------------------------- signing key

    /**
     * 1: P1 = d1⁻¹·G is the device's part (X||Y). The server keeps d2 and answers the full key
     * P = d2⁻¹·P1 − G (ECKeyPairGenerator1.generateKeyPair_PartTwo), whose private key d satisfies
     * (1 + d)⁻¹ = d1·d2.
     */
    private void generateSigningKey(Message_Content in, returnData reply) throws Refused {
        checkUserPin(in);
        AsymmetricCipherKeyPair pair = sm2.ecc_key_pair_generator.generateKeyPair_PartTwo(
                new ECPublicKeyParameters(point(in.getP1(), "P1"), sm2.ecc_bc_spec));
        String id = newId(32);
        shares.put(id, new Share(in.getPIN_ID(), true, ((ECPrivateKeyParameters) pair.getPrivate()).getD()));
        reply.getMessage_content().setID(id);
        reply.getMessage_content().setPubKey(hexOf(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false)));
    }

    /** 2: the server half of a two-party signature of the digest IndataData, from the device's Q1 = k1·G. */
    private void coSign(Message_Content in, returnData reply) throws Refused {
        checkUserPin(in);
        Share key = share(in, true);
        byte[] q1 = point(in.getQ1(), "Q1").getEncoded(false);
        byte[] digest = bytes(in.getIndataData(), "IndataData");
        PKI_DATA r = new PKI_DATA();
        PKI_DATA s2 = new PKI_DATA();
        PKI_DATA s3 = new PKI_DATA();
        int ret;
        try {
            ret = sm2.sm2Sign.SignData_PartTwo_1(new PKI_DATA(digest), new PKI_DATA(q1),
                    new PKI_DATA(unsigned(key.d)), r, s2, s3);
        } catch (IOException e) {
            ret = -1;
        }
        if (ret != 0) {
            throw new Refused(ResultCode.SAR_SERVER_SIGN_ERR, "SignData_PartTwo_1 " + ret);
        }
        reply.getMessage_content().setR(hexOf(r));
        reply.getMessage_content().setS2(hexOf(s2));
        reply.getMessage_content().setS3(hexOf(s3));
    }

    /**
     * 17: the server step of a decryption with the signing key: d2⁻¹·C1 of the cipher IndataData
     * (04||X||Y||C||H). The device multiplies it by d1⁻¹ and subtracts C1.
     */
    private void decryptWithSigningKey(Message_Content in, returnData reply) throws Refused {
        Share key = share(in, true);
        PKI_DATA out = new PKI_DATA();
        int ret = new SignJni().SDF_ExternalDecrypt_ECC_PartOne_1(0, SGD_SM2_3,
                new PKI_DATA(unsigned(key.d)), new PKI_DATA(cipher(in.getIndataData())), out);
        if (ret != 0) {
            throw new Refused(ResultCode.SAR_SERVER_DECRYPT_ERR, "decrypt " + ret);
        }
        reply.getMessage_content().setR(hexOf(out));
    }

    // ---------------------------------------------------------------- encryption key

    /** 19: a new encryption key pair for the application whose signing key is ID; answers the device share. */
    private void generateEncryptionKey(Message_Content in, returnData reply) throws Refused {
        checkUserPin(in);
        share(in, true);
        PKI_DATA q = new PKI_DATA();
        PKI_DATA d = new PKI_DATA();
        new SM2Utils().generateKeyPair(q, d);
        keepEncryptionKey(in.getPIN_ID(), new BigInteger(1, d.getValue()), q.getValue(), reply);
    }

    /** 8: the server half of a decryption: dB·C1. The device computes 2·dA·C1 − dB·C1 = d·C1. */
    private void coDecrypt(Message_Content in, returnData reply) throws Refused {
        Share key = share(in, false);
        PKI_DATA out = new PKI_DATA();
        int ret = new SignJni().SDF_ExternalDecrypt_ECC_ph_byKMC_PartTwo(0, SGD_SM2_3,
                new PKI_DATA(unsigned(key.d)), new PKI_DATA(cipher(in.getIndataData())), out);
        if (ret != 0) {
            throw new Refused(ResultCode.SAR_SERVER_DECRYPT_ERR, "decrypt " + ret);
        }
        reply.getMessage_content().setR(hexOf(out));
    }

    /**
     * 16: import of an enveloped key pair. ID is d·C1 + C1 of the envelope's cipher IndataData as the
     * device finished it after 17; with it the symmetric key comes out, which decrypts P1 (the key
     * pair's private key, SM4 ECB; AsyAlgo "104"). The private key must match the public key Q1.
     */
    private void importEncryptionKeyPair(Message_Content in, returnData reply) throws Refused {
        pins(in);
        if (!"104".equals(in.getAsyAlgo())) {
            throw new Refused(ResultCode.SAR_SERVER_INVALIDPARAMERR, "symmetric algorithm " + in.getAsyAlgo() + " not supported");
        }
        PKI_DATA symmetricKey = new PKI_DATA();
        int ret = new SignJni().SDF_ExternalDecrypt_ECC_PartOne_2(0, SGD_SM2_3,
                new PKI_DATA(point(in.getID(), "ID").getEncoded(false)), new PKI_DATA(cipher(in.getIndataData())), symmetricKey);
        if (ret != 0 || symmetricKey.getValue().length != 16) {
            throw new Refused(ResultCode.SAR_SERVER_DECRYPT_ERR, "envelope does not decrypt");
        }
        byte[] plain = sm4EcbDecrypt(symmetricKey.getValue(), bytes(in.getP1(), "P1"));
        // ECCPRIVATEKEYBLOB's 64-byte PrivateKey (value in the last 32 bytes), or the bare 32 bytes
        if (plain.length != 64 && plain.length != 32) {
            throw new Refused(ResultCode.SAR_SERVER_DECRYPT_ERR, "private key of " + plain.length + " bytes");
        }
        BigInteger d = new BigInteger(1, Arrays.copyOfRange(plain, plain.length - 32, plain.length));
        byte[] q = point(in.getQ1(), "Q1").getEncoded(false);
        if (d.signum() == 0 || d.compareTo(sm2.ecc_n) >= 0
                || !Arrays.equals(sm2.ecc_point_g.multiply(d).normalize().getEncoded(false), q)) {
            throw new Refused(ResultCode.SAR_SERVER_DECRYPT_ERR, "private key does not match Q1");
        }
        keepEncryptionKey(in.getPIN_ID(), d, q, reply);
    }

    /**
     * Splits d into the device share dA (answered as R) and the server share dB with d = 2·dA − dB,
     * the split SM2Enc.ECC_decrypt_ph_byKMC and its two parts use.
     */
    private void keepEncryptionKey(String pinId, BigInteger d, byte[] publicKey, returnData reply) {
        BigInteger n = sm2.ecc_n;
        BigInteger dA;
        BigInteger dB;
        do {
            dB = scalar();
            dA = d.add(dB).multiply(BigInteger.valueOf(2).modInverse(n)).mod(n);
            // the SDK strips a leading "00" from R (ILocalContainerimp SKF_GenEncECCKeyPair / SKF_ImportECCKeyPair1)
        } while (dA.bitLength() <= 248);
        String id = newId(32);
        shares.put(id, new Share(pinId, false, dB));
        reply.getMessage_content().setID(id);
        reply.getMessage_content().setR(hexOf(unsigned(dA)));
        reply.getMessage_content().setPubKey(hexOf(publicKey));
    }

    private Share share(Message_Content in, boolean signing) throws Refused {
        pins(in);
        Share s = in.getID() == null ? null : shares.get(in.getID().toUpperCase());
        if (s == null || s.signing != signing || !s.pinId.equals(in.getPIN_ID())) {
            throw new Refused(ResultCode.SAR_SERVER_NO_RECORD, "unknown key ID " + in.getID());
        }
        return s;
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] sm4EcbDecrypt(byte[] key, byte[] data) throws Refused {
        if (data.length == 0 || data.length % 16 != 0) {
            throw new Refused(ResultCode.SAR_SERVER_INVALIDPARAMERR, "P1 is not whole SM4 blocks");
        }
        SM4Engine sm4 = new SM4Engine();
        sm4.init(false, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            sm4.processBlock(data, i, out, i);
        }
        return out;
    }

    /** A point given as hex X||Y or 04||X||Y; decodePoint refuses one off the curve. */
    private ECPoint point(String hex, String field) throws Refused {
        byte[] b = bytes(hex, field);
        if (b.length == 64) {
            byte[] full = new byte[65];
            full[0] = 4;
            System.arraycopy(b, 0, full, 1, 64);
            b = full;
        }
        if (b.length != 65 || b[0] != 4) {
            throw new Refused(ResultCode.SAR_SERVER_INVALIDPARAMERR, field + " is not a point");
        }
        return sm2.ecc_curve.decodePoint(b);
    }

    /** An SM2 cipher 04||X||Y||C||H: C1 on the curve and at least one byte of C. */
    private byte[] cipher(String hex) throws Refused {
        byte[] c = bytes(hex, "IndataData");
        if (c.length < 98 || c[0] != 4) {
            throw new Refused(ResultCode.SAR_SERVER_INVALIDPARAMERR, "IndataData is not an SM2 cipher");
        }
        sm2.ecc_curve.decodePoint(Arrays.copyOf(c, 65));
        return c;
    }

    private static byte[] bytes(String hex, String field) throws Refused {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
            throw new Refused(ResultCode.SAR_SERVER_INVALIDPARAMERR, field + " missing or not hex");
        }
        return Hex.decode(hex);
    }

    /** A hash given as hex, kept upper-case so that the comparisons ignore the letter case. */
    private static String hex(String hex, String field) throws Refused {
        return hexOf(bytes(hex, field));
    }

    private static String hexOf(PKI_DATA data) {
        return hexOf(data.getValue());
    }

    private static String hexOf(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }

    private static byte[] unsigned(BigInteger x) {
        return BigIntegers.asUnsignedByteArray(32, x);
    }

    /** A random scalar in [1, n-1]. */
    private BigInteger scalar() {
        BigInteger n = sm2.ecc_n;
        BigInteger k;
        do {
            k = new BigInteger(256, random);
        } while (k.signum() == 0 || k.compareTo(n) >= 0);
        return k;
    }

    private String newId(int length) {
        byte[] id = new byte[length];
        random.nextBytes(id);
        return hexOf(id);
    }
}
