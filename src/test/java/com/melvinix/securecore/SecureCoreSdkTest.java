/*
 * Runs the secure-core SDK end to end under Robolectric against a local CollaborationServer
 * started once for the class. Each test gets the SecureCoreDevice singleton, points it at that
 * server, initialises it, and disconnects afterwards. Applications and containers are created
 * through dev, and keyed containers get their SM2 signing key from the server, so key generation,
 * PIN checks and decryption all depend on the server answering. Checks are made with results
 * computed independently by Bouncy Castle SM3, SM4 and SM2 where possible, rather than with SDK
 * round-trips alone.
 */
package com.melvinix.securecore;

import static com.melvinix.securecore.bean.ResultCode.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.melvinix.securecore.bean.Algorithm;
import com.melvinix.securecore.bean.BlockCipherParam;
import com.melvinix.securecore.bean.ECCCipherBlob;
import com.melvinix.securecore.bean.ECCPrivateKeyBlob;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ECCSignatureBlob;
import com.melvinix.securecore.bean.EnvelopedKeyBlob;
import com.melvinix.securecore.bean.FileAttribute;
import com.melvinix.securecore.bean.HttpCode;
import com.melvinix.securecore.bean.Message;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.bean.PLong;
import com.melvinix.securecore.bean.PaddingType;
import com.melvinix.securecore.bean.RSAPublicKeyBlob;
import com.melvinix.securecore.bean.RSASignatureBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.exception.SecureCoreException;
import com.melvinix.securecore.interfaces.IHash;
import com.melvinix.securecore.interfaces.ILocalApplication;
import com.melvinix.securecore.interfaces.ILocalContainer;
import com.melvinix.securecore.interfaces.ILocalDevice;
import com.melvinix.securecore.interfaces.ISessionKey;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.melvinix.securecore.interfaces.SecureCoreDevice;
import com.melvinix.securecore.interfaces.SecureCoreDeviceWithPhImp;
import com.melvinix.securecore.interfaces.interfaceimp.ILocalContainerimp;
import com.melvinix.securecore.utils.ApplicationAndContainerUtils;
import com.melvinix.securecore.utils.OkHttpUtils;
import com.melvinix.securecore.utils.ResultCodeUtils;
import com.melvinix.securecore.utils.SysDataPading;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import server.CollaborationServer;

/** Job 9: the secure-core SDK through SecureCoreDevice, its applications and containers, against the collaboration server. */
@RunWith(RobolectricTestRunner.class)
public class SecureCoreSdkTest {
    /**
     * PIN is the user PIN, ADMIN is the administrator PIN every application is created with, and
     * BAD matches neither.
     */
    private static final String PIN = "11111111", ADMIN = "22222222", BAD = "99999999";
    /**
     * One server for the whole class, and its port ends up in servers.
     */
    private static CollaborationServer server;
    /**
     * A single entry pointing at the local server, passed to both auth setup and key generation.
     */
    private static List<ServerInfo> servers;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ILocalDevice dev;

    @BeforeClass
    public static void startServer() {
        server = CollaborationServer.start();
        new HttpCode().setHttp("http://");
        servers = Collections.singletonList(new ServerInfo("127.0.0.1", server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initialize() {
        dev = SecureCoreDevice.getInstance();
        // Credentials are set before Initialize in every test. aPinCheckThatGetsNoAnswerIsRefused
        // later replaces them on the same device with a dead address.
        assertEquals(SAR_OK, dev.setServerAuthInfo("user", "site", servers));
        assertEquals(SAR_OK, dev.Initialize(ctx));
    }

    @After
    public void disconnect() {
        // Ends each test disconnected, so the next @Before starts from a fresh Initialize.
        dev.SKF_DisconnectDev();
    }

    /**
     * Lets lambdas throw checked exceptions and return whatever the SDK call returns.
     */
    private interface Call {
        Object run() throws Exception;
    }

    /**
     * Passes only when the call throws SecureCoreException carrying this code. A normal return
     * fails, and any other exception propagates and fails the test.
     */
    private static void assertRefused(ResultCode code, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + code);
        } catch (SecureCoreException e) {
            assertEquals(code.value(), e.getError());
        }
    }

    private ILocalApplication app(String name) throws Exception {
        return dev.SKF_CreateApplication(name, PIN, ADMIN);
    }

    /**
     * Every keyed container is named "c", and its SM2 signing key is generated with the server's
     * help, so this needs the server.
     */
    private ILocalContainer keyed(String appName) throws Exception {
        ILocalContainer c = app(appName).SKF_CreateContainer("c");
        assertEquals(SAR_OK, c.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, "user", "site", servers, new ECCPublicKeyBlob()));
        return c;
    }

    /**
     * Parses a 65-byte uncompressed point and fails the test if the blob rejects it.
     */
    private static ECCPublicKeyBlob blob(byte[] key) {
        ECCPublicKeyBlob b = new ECCPublicKeyBlob();
        assertTrue(b.readFromByteArray(key));
        return b;
    }

    private ECCCipherBlob encrypt(byte[] key, byte[] msg) {
        ECCCipherBlob c = new ECCCipherBlob();
        assertEquals(SAR_OK, dev.SKF_ExtECCEncrypt(blob(key), msg, c));
        return c;
    }

    /**
     * Plain ECB without padding, one 16-byte block at a time. An input whose length is not a
     * multiple of 16 throws on its last partial block.
     */
    private static byte[] sm4(boolean encrypt, byte[] key, byte[] in) {
        SM4Engine e = new SM4Engine();
        e.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i += 16) e.processBlock(in, i, out, i);
        return out;
    }

    /**
     * SM3 over the parts joined in order, giving a 32-byte digest.
     */
    private static byte[] sm3(byte[]... parts) {
        SM3Digest d = new SM3Digest();
        for (byte[] p : parts) d.update(p, 0, p.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    @Test
    public void applicationsAreCreatedOpenedEnumeratedAndDeleted() throws Exception {
        ILocalApplication a = app("apps");
        // While open, opening an application returns the very object its creation returned.
        assertSame(a, dev.SKF_OpenApplication("apps"));
        List<String> names = new ArrayList<>();
        assertEquals(SAR_OK, dev.SKF_EnumApplication(names));
        assertTrue(names.contains("apps"));
        assertRefused(SAR_APPLICATIONEXISTS, () -> app("apps"));
        // A slash is refused in an application name.
        assertRefused(SAR_INVALIDPARAMERR, () -> app("no/slash"));
        // Deletion is refused while the application is open, and succeeds after it is closed.
        assertEquals(SAR_APPLICATIONALREADYOPENED, dev.SKF_DeleteApplication("apps", ADMIN));
        a.SKF_CloseApplication();
        assertEquals(SAR_OK, dev.SKF_DeleteApplication("apps", ADMIN));
        names.clear();
        dev.SKF_EnumApplication(names);
        assertFalse(names.contains("apps"));
        assertRefused(SAR_APPLICATIONNOTEXISTS, () -> dev.SKF_OpenApplication("apps"));
    }

    @Test
    public void pinsAreVerifiedChangedAndUnblocked() throws Exception {
        ILocalApplication a = app("pins");
        PLong retry = new PLong();
        // Type 1 is the user PIN and type 0 the administrator PIN. A correct PIN reports 6 retries
        // left.
        assertEquals(SAR_OK, a.SKF_VerifyPIN(1, PIN, retry));
        assertEquals(6, retry.getRetryTime());
        assertEquals(SAR_OK, a.SKF_VerifyPIN(0, ADMIN, retry));
        assertEquals(SAR_OK, a.SKF_ChangePIN(1, PIN, "33333333", retry));
        assertEquals(SAR_OK, a.SKF_VerifyPIN(1, "33333333", retry));
        assertEquals(SAR_OK, a.SKF_ChangePIN(0, ADMIN, "44444444", retry));
        assertEquals(SAR_OK, a.SKF_VerifyPIN(0, "44444444", retry));
        assertEquals(SAR_OK, a.SKF_VerifyPIN(1, "33333333", retry));
        // Unblocking with the current administrator PIN sets the user PIN back to PIN, which the
        // next line proves.
        assertEquals(SAR_OK, a.SKF_UnblockPIN("44444444", PIN, retry));
        assertEquals(SAR_OK, a.SKF_VerifyPIN(1, PIN, retry));
    }

    @Test
    public void containersAndTheirFiles() throws Exception {
        ILocalApplication a = app("boxes");
        ILocalContainer c = a.SKF_CreateContainer("c1");
        a.SKF_CreateContainer("c2");
        assertRefused(SAR_CONTAINERALREADYEXIST, () -> a.SKF_CreateContainer("c1"));
        List<String> names = new ArrayList<>();
        assertEquals(SAR_OK, a.SKF_EnumContainer(names));
        Collections.sort(names);
        assertEquals(Arrays.asList("c1", "c2"), names);
        assertEquals("c2", a.SKF_OpenContainer("c2").getName());

        byte[] data = "file data".getBytes();
        assertEquals(SAR_OK, c.SKF_CreateFile("f", data.length));
        assertEquals(SAR_OK, c.SKF_WriteFile(PIN, "f", 0, data, data.length));
        assertArrayEquals(data, c.SKF_ReadFile(PIN, "f", 0, data.length));
        FileAttribute info = new FileAttribute();
        assertEquals(SAR_OK, c.SKF_GetFileInfo("f", info));
        assertEquals(data.length, info.getFileSize());
        // genRandom(500) gives 1000 hex digits, and about 1000/16 ≈ 62 of them should be '0'. The
        // bound of 150 catches output padded or filled with zeros.
        String random = Hex.toHexString(((ILocalContainerimp) c).genRandom(500));
        assertTrue(random.length() - random.replace("0", "").length() < 150);
        List<String> files = new ArrayList<>();
        assertEquals(SAR_OK, c.SKF_EnumFiles(files));
        assertEquals(Collections.singletonList("f"), files);
        // A name that climbs out of the container with ".." is refused.
        assertEquals(SAR_INVALIDPARAMERR, c.SKF_CreateFile("../out", 1));
        assertEquals(SAR_PINERR, c.SKF_DeleteFile(BAD, "f"));
        assertEquals(SAR_OK, c.SKF_DeleteFile(PIN, "f"));
        // The PIN-less overload reports a missing file once "f" is gone.
        assertEquals(SAR_FILENOTEXISTS, c.SKF_DeleteFile("f"));

        assertEquals(SAR_OK, a.SKF_DeleteContainer("c1"));
        names.clear();
        a.SKF_EnumContainer(names);
        assertEquals(Collections.singletonList("c2"), names);
        assertRefused(SAR_CONTAINERNOTEXIST, () -> a.SKF_OpenContainer("c1"));
    }

    @Test
    public void signingKeySignsHashSignsAndIsBackedUp() throws Exception {
        ILocalContainer c = keyed("sign");
        assertEquals(SAR_OK, c.SKF_CheckKeyPairExistence(true));
        byte[] key = c.SKF_ExportPublicKey(true);
        // 65 bytes: a 0x04 prefix followed by 32-byte X and 32-byte Y.
        assertEquals(65, key.length);
        ECCPublicKeyBlob pub = blob(key);
        byte[] digest = dev.SKF_GenRandom(32);
        ECCSignatureBlob sig = new ECCSignatureBlob();
        assertEquals(SAR_OK, c.SKF_ECCSignData(PIN, digest, sig));
        assertEquals(SAR_OK, dev.SKF_ECCVerify(pub, digest, sig));
        byte[] text = "text to hash and sign".getBytes();
        assertEquals(SAR_OK, c.SKF_ECCHashAndSignData(PIN, text, sig));
        assertEquals(SAR_OK, dev.SKF_ECCHashAndVerify(pub, text, sig));

        // The backup restores into another container of the same application. The wrong PIN is
        // refused, and the correct one yields the same public key and key ID.
        byte[] backup = c.backupSignKey();
        ILocalContainer copy = dev.SKF_OpenApplication("sign").SKF_CreateContainer("copy");
        assertEquals(SAR_PINERR, copy.restoreSignKey(BAD, backup));
        assertEquals(SAR_OK, copy.restoreSignKey(PIN, backup));
        assertArrayEquals(key, copy.SKF_ExportPublicKey(true));
        assertEquals(c.getSignKeyID(), copy.getSignKeyID());
        // The hex-string overload of hash-and-sign also checks the PIN before signing.
        assertEquals(SAR_PINERR, c.SKF_ECCHashAndSignData(BAD, Hex.toHexString(text), Hex.toHexString(key), sig));
    }

    @Test
    public void encryptionKeyDecryptsAndAnEnvelopedKeyPairIsImported() throws Exception {
        ILocalContainer c = keyed("enc");
        assertEquals(SAR_KEYNOTFOUNDERR, c.SKF_CheckKeyPairExistence(false));
        assertEquals(SAR_OK, c.SKF_GenEncECCKeyPair(PIN));
        assertEquals(SAR_OK, c.SKF_CheckKeyPairExistence(false));
        byte[] msg = "to the encryption key".getBytes();
        // The exported encryption key is cut to its first 65 bytes, the uncompressed point, before
        // it is used as an external key.
        byte[] encKey = Arrays.copyOf(c.SKF_ExportPublicKey(false), 65);
        assertArrayEquals(msg, c.SKF_ECCDecrypt(PIN, encrypt(encKey, msg)));
        ECCCipherBlob tampered = encrypt(encKey, msg);
        tampered.getHash()[0] ^= 1;
        // A flipped C3 byte makes decryption throw SAR_MAX_TIME when the PIN is correct.
        assertRefused(SAR_MAX_TIME, () -> c.SKF_ECCDecrypt(PIN, tampered));
        // With the wrong PIN the same call returns null instead of throwing, and it still uses up
        // a retry.
        assertNull(c.SKF_ECCDecrypt(BAD, tampered));
        PLong retry = new PLong();
        assertEquals(SAR_PINERR, dev.SKF_OpenApplication("enc").SKF_VerifyPIN(1, BAD, retry));
        // 6 retries, minus the BAD decrypt, minus this BAD verify, leaves 4.
        assertEquals(4, retry.getRetryTime());

        ECCPublicKeyBlob pairPub = new ECCPublicKeyBlob();
        ECCPrivateKeyBlob pairPri = new ECCPrivateKeyBlob();
        assertEquals(SAR_OK, dev.SKF_GenerateKeyPair_ECC(pairPub, pairPri));
        byte[] sm4Key = dev.SKF_GenRandom(16);
        EnvelopedKeyBlob envelope = new EnvelopedKeyBlob();
        envelope.setPubKey(pairPub);
        envelope.setSymmAlg(Algorithm.SGD_SM4_ECB);
        // The envelope carries the new private key encrypted under a random SM4 key in ECB mode,
        // and that SM4 key encrypted to the container's signing public key.
        envelope.setEncryptedPriKey(sm4(true, sm4Key, pairPri.getDCoordinate()));
        envelope.setECCCipherBlob(encrypt(c.SKF_ExportPublicKey(true), sm4Key));
        assertEquals(SAR_OK, c.SKF_ImportECCKeyPair(PIN, envelope));
        // Prefixing "04" to the blob's text forms the uncompressed point, which the next line
        // compares with the exported encryption key.
        byte[] imported = Hex.decode("04" + pairPub);
        assertArrayEquals(imported, Arrays.copyOf(c.SKF_ExportPublicKey(false), 65));
        assertArrayEquals(msg, c.SKF_ECCDecrypt(PIN, encrypt(imported, msg)));
    }

    @Test
    public void certificatesAreImportedAndExported() throws Exception {
        ILocalContainer c = app("certs").SKF_CreateContainer("c");
        byte[] sign = {0x30, 3, 2, 1, 7}, enc = {0x30, 3, 2, 1, 8};
        assertRefused(SAR_CERTNOTFOUNDERR, () -> c.SKF_ExportCertificate(true));
        assertEquals(SAR_OK, c.SKF_ImportCertificate(true, sign));
        assertEquals(SAR_OK, c.SKF_ImportCertificate(false, enc));
        assertArrayEquals(sign, c.SKF_ExportCertificate(true));
        assertArrayEquals(enc, c.SKF_ExportCertificate(false));
        // An empty certificate is refused as an invalid parameter rather than stored.
        assertEquals(SAR_INVALIDPARAMERR, c.SKF_ImportCertificate(true, new byte[0]));
        c.SKF_CloseContainer();
        // After SKF_CloseContainer the same object refuses imports with SAR_ALREADYCLOSED.
        assertEquals(SAR_ALREADYCLOSED, c.SKF_ImportCertificate(true, sign));
    }

    @Test
    public void rsaKeySignsAndKeepsItsCertificate() throws Exception {
        ILocalContainer c = app("rsa").SKF_CreateContainer("c");
        RSAPublicKeyBlob made = new RSAPublicKeyBlob(), exported = new RSAPublicKeyBlob();
        assertEquals(SAR_OK, c.SKF_GenRSAKeyPair(PIN, Algorithm.SGD_SM2_1, "user", "site", servers, made));
        c.SKF_ExportRSAPublicKey(true, exported);
        assertArrayEquals(made.getmCoordinate(), exported.getmCoordinate());
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(exported.getPublicX509()));
        byte[] text = "rsa signed text".getBytes();
        RSASignatureBlob hashSigned = new RSASignatureBlob(), digestSigned = new RSASignatureBlob();
        assertEquals(SAR_OK, c.SKF_RSAHASHSignData(PIN, text, hashSigned));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(text);
        // The hash-and-sign result is Base64 text, and the JDK verifies it as SHA1withRSA over the
        // plain text.
        assertTrue(verifier.verify(Base64.getDecoder().decode(hashSigned.toString())));
        assertEquals(SAR_OK, c.SKF_RSASignData(PIN, c.SKF_RSAHASHSHA256Data(text), digestSigned));
        // Signing the digest from SKF_RSAHASHSHA256Data directly gives the same signature as
        // hash-and-sign.
        assertEquals(hashSigned.toString(), digestSigned.toString());
        assertEquals(SAR_PINERR, c.SKF_RSAHASHSignData(BAD, text, digestSigned));

        byte[] cert = {0x30, 3, 2, 1, 9};
        assertEquals(SAR_OK, c.SKF_ImportRSACertificate(true, cert));
        assertArrayEquals(cert, c.SKF_ExportRSACertificate(true));
    }

    @Test
    public void externalSm2OperationsThroughTheWrappingDevice() throws Exception {
        // getInstance runs first, and only the separately constructed instance is used below.
        SecureCoreDeviceWithPhImp.getInstance();
        ILocalDevice d = new SecureCoreDeviceWithPhImp();
        assertEquals(SAR_OK, d.Initialize(ctx));
        ECCPublicKeyBlob pub = new ECCPublicKeyBlob();
        ECCPrivateKeyBlob pri = new ECCPrivateKeyBlob();
        assertEquals(SAR_OK, d.SKF_GenerateKeyPair_ECC(pub, pri));
        byte[] digest = d.SKF_GenRandom(32);
        ECCSignatureBlob sig = new ECCSignatureBlob();
        assertEquals(SAR_OK, d.SKF_ExternalSign_ECC(pri, digest, sig));
        assertEquals(SAR_OK, d.SKF_ECCVerify(pub, digest, sig));
        byte[] msg = "external".getBytes();
        ECCCipherBlob cipher = new ECCCipherBlob();
        assertEquals(SAR_OK, d.SKF_ExtECCEncrypt(pub, msg, cipher));
        assertArrayEquals(msg, d.SKF_ExternalDecrypt_ECC(pri, cipher));
        // SM2Decrypt takes the raw private scalar and the cipher's byte encoding, and returns the
        // same plaintext as the blob-based call.
        assertArrayEquals(msg, d.SM2Decrypt(pri.getDCoordinate(), cipher.toByteArray()));
    }

    @Test
    public void sessionKeysTravelUnderTheSigningKeyAndDigestsAreSm3() throws Exception {
        ILocalContainer c = keyed("session");
        byte[] key = c.SKF_ExportPublicKey(true);
        ECCCipherBlob wrapped = new ECCCipherBlob();
        // The session key is wrapped to the container's own signing public key and unwrapped with
        // its PIN, so sent and received hold the same key.
        ISessionKey sent = c.SKF_ECCExportSessionKey(Algorithm.SGD_SM4_ECB, blob(key), wrapped);
        ISessionKey received = c.SKF_ImportSessionKey(PIN, Algorithm.SGD_SM4_ECB, wrapped);
        BlockCipherParam param = new BlockCipherParam();
        // The zero IV is set on both sides, and the 32-byte text fills two SM4 blocks exactly.
        param.setIV(new byte[16]);
        byte[] block = "two SM4 blocks of session text!!".getBytes();
        sent.SKF_EncryptInit(param);
        byte[] ct = sent.SKF_Encrypt(block);
        received.SKF_DecryptInit(param);
        assertArrayEquals(block, received.SKF_Decrypt(ct));
        byte[] kat = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
        sent.setSymmeKey(Hex.toHexString(kat));
        sent.SKF_EncryptInit(param);
        // Known-answer check: a fixed key encrypting itself as plaintext must give this exact
        // block.
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(sent.SKF_Encrypt(kat)));

        // An empty public-key blob gives a plain SM3 digest of the data.
        IHash plain = dev.SKF_DigestInit(Algorithm.SGD_SM3.value(), new ECCPublicKeyBlob(), null);
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(plain.SKF_Digest("abc".getBytes())));
        // Builds the SM2 Z value: ENTL 0x0080 (128 bits, the 16-byte ID below), the ID, the fixed
        // hex block, then the key's X and Y taken from bytes 1 to 64 of the 65-byte point.
        byte[] z = sm3(new byte[] {0, (byte) 0x80}, "1234567812345678".getBytes(), Hex.decode(
                "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
                + "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
                + "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
                + "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"), Arrays.copyOfRange(key, 1, 65));
        IHash withKey = dev.SKF_DigestInit(Algorithm.SGD_SM3.value(), blob(key), null);
        // With a key, the SDK digest must equal SM3 of Z followed by the message.
        assertArrayEquals(sm3(z, "abc".getBytes()), withKey.SKF_Digest("abc".getBytes()));
    }

    @Test
    public void sealedEnvelopeOpensOnlyWithItsKeyAndSignature() throws Exception {
        ECCPublicKeyBlob serverPub = blob(server.signaturePublicKey());
        ECCPrivateKeyBlob serverPri = new ECCPrivateKeyBlob();
        serverPri.setDCoordinate(server.signaturePrivateKey());
        byte[] msg = "sealed envelope text".getBytes();
        ECCSignatureBlob sig = new ECCSignatureBlob(), otherSig = new ECCSignatureBlob();
        String envelope = dev.SKF_SealEnvelopeAndSignData(msg, serverPub, serverPri, sig);
        assertArrayEquals(msg, dev.SKF_OpenEnvelopeaAndVerifySign(envelope, serverPub, serverPri, sig));
        // A second seal of the same message signs a different envelope, so its signature fails
        // against the first one. This shows the signature is bound to the envelope, not only to
        // the message.
        dev.SKF_SealEnvelopeAndSignData(msg, serverPub, serverPri, otherSig);
        assertRefused(SAR_FAIL, () -> dev.SKF_OpenEnvelopeaAndVerifySign(envelope, serverPub, serverPri, otherSig));
        ECCPrivateKeyBlob otherKey = new ECCPrivateKeyBlob();
        dev.SKF_GenerateKeyPair_ECC(new ECCPublicKeyBlob(), otherKey);
        // A private key that does not match the envelope fails with SAR_DECRYPTERR.
        assertRefused(SAR_DECRYPTERR, () -> dev.SKF_OpenEnvelopeaAndVerifySign(envelope, serverPub, otherKey, sig));
    }

    @Test
    public void backAllInfoIsTheSm4EncryptedTarOfTheFilesFolder() throws Exception {
        app("backup").SKF_CreateContainer("c");
        // The backup is decrypted here with a fixed SM4 key in ECB mode, independently of the SDK.
        byte[] plain = sm4(false, Hex.decode("31323334353637383132333435363738"), dev.backALlInfo());
        // The tar sits in the parent of the files directory, as GZIPUtil places it.
        byte[] tar = Files.readAllBytes(new File(ctx.getFilesDir().getParentFile(), "release_package.tar").toPath());
        assertArrayEquals(tar, Arrays.copyOf(plain, plain.length - 16));
        // The tar length is a multiple of 512 and therefore of 16, so the padding is one full
        // block of sixteen bytes, each of value 16, and the check reads only the last byte.
        assertEquals(16, plain[plain.length - 1]);
        assertEquals("ustar", new String(tar, 257, 5, StandardCharsets.US_ASCII));
        // Directory entries end with "/", and names start with the files directory's own name.
        assertTrue(new String(tar, StandardCharsets.ISO_8859_1).contains(ctx.getFilesDir().getName() + "/backup/c/"));
    }

    @Test
    public void aDeviceOnAGivenPathMakesItsFolderAndBacksItUp() throws Exception {
        dev.SKF_DisconnectDev();
        dev = SecureCoreDevice.getInstance();
        File dir = new File(ctx.getFilesDir(), "given/data");
        // Initialising on a path that does not yet exist must create the folder, and backup must
        // work from there.
        assertEquals(SAR_OK, dev.Initialize(dir.getPath(), ctx));
        assertEquals(SAR_OK, dev.SKF_EnumApplication(new ArrayList<>()));
        assertTrue(dir.isDirectory());
        assertNotNull(dev.backALlInfo());
    }

    @Test
    public void wrongPinsAreRefusedAndTheRetryCountLocks() throws Exception {
        ILocalApplication a = app("lock");
        ILocalContainer c = a.SKF_CreateContainer("c");
        PLong retry = new PLong();
        for (int left = 5; left >= 0; left--) {
            assertEquals(SAR_PINERR, a.SKF_VerifyPIN(1, BAD, retry));
            // Six wrong user PINs count the retries left down from 5 to 0.
            assertEquals(left, retry.getRetryTime());
        }
        assertEquals(SAR_PINLOCKED, a.SKF_VerifyPIN(1, PIN, retry));
        // Once locked, even the correct PIN is refused, and so is signing in a container of that
        // application.
        assertEquals(SAR_PINLOCKED, c.SKF_ECCSignData(PIN, new byte[32], new ECCSignatureBlob()));
        assertEquals(SAR_FAIL, a.SKF_UnblockPIN(BAD, PIN, retry));
        assertEquals(SAR_OK, a.SKF_UnblockPIN(ADMIN, PIN, retry));
        // A correct administrator PIN unblocks the user PIN and restores the full count of 6.
        assertEquals(6, retry.getRetryTime());
        assertEquals(SAR_OK, a.SKF_VerifyPIN(1, PIN, retry));
        // Wrong administrator PINs come back as a server-side code, not SAR_PINERR.
        assertEquals(SAR_SERVER_PININCORRECT, a.SKF_VerifyPIN(0, BAD, retry));
        assertEquals(SAR_SERVER_PININCORRECT, a.SKF_ChangePIN(0, BAD, PIN, retry));
        a.SKF_CloseApplication();
        assertEquals(SAR_PININCORRECT, dev.SKF_DeleteApplication("lock", BAD));
        // A delete refused for a wrong administrator PIN leaves the application in place.
        assertEquals("lock", dev.SKF_OpenApplication("lock").getName());
    }

    @Test
    public void signaturesAreBoundToKeyAndDataAndBuiltOnTheSdfLayouts() throws Exception {
        ILocalContainer c = keyed("forge");
        ECCPublicKeyBlob pub = blob(c.SKF_ExportPublicKey(true));
        byte[] digest = dev.SKF_GenRandom(32);
        ECCSignatureBlob sig = new ECCSignatureBlob();
        assertEquals(SAR_OK, c.SKF_ECCSignData(PIN, digest, sig));
        byte[] changed = digest.clone();
        changed[31] ^= 1;
        // Flipping one bit of the digest, or verifying with an unrelated key, must both fail.
        assertEquals(SAR_FAIL, dev.SKF_ECCVerify(pub, changed, sig));
        ECCPublicKeyBlob other = new ECCPublicKeyBlob();
        dev.SKF_GenerateKeyPair_ECC(other, new ECCPrivateKeyBlob());
        assertEquals(SAR_FAIL, dev.SKF_ECCVerify(other, digest, sig));

        FileAttribute share = new FileAttribute();
        c.SKF_GetFileInfo("LocalPrivateKey", share);
        // The container's local share is stored as unsigned bytes in the file "LocalPrivateKey".
        BigInteger d1 = new BigInteger(1, c.SKF_ReadFile(PIN, "LocalPrivateKey", 0, share.getFileSize()));
        SM2 sm2 = SM2.Instance();
        // The stored local public key must be d1^-1·G, the same relation as
        // ECKeyPairGenerator1.generateKeyPair_PartOne.
        assertArrayEquals(sm2.ecc_point_g.multiply(d1.modInverse(sm2.ecc_n)).normalize().getEncoded(false),
                c.SKF_ReadFile(PIN, "LocalPubKey", 0, 65));
    }

    @Test
    public void paddingEqualityAndCodeMappingAtTheirEdges() {
        PKI_DATA data = new PKI_DATA(new byte[]{1});
        assertFalse(data.equals(null));
        assertFalse(data.equals("01"));
        SysDataPading pading = new SysDataPading();
        String block = "00112233445566778899AABBCCDDEEFF";
        // The hex padding must undo itself for one full 16-byte block.
        assertEquals(block, pading.DataFormatHex4Decrypt(pading.DataFormatHex4Encrypt(block)));
        byte[] wrongKey = new byte[16];
        wrongKey[15] = (byte) 0x80;
        // A final byte of 0x80 claims 128 padding bytes in a 16-byte block, so unpadding returns
        // null.
        assertNull(PaddingType.PKCS5Unpad(wrongKey));
        assertEquals(Integer.valueOf(52), new ResultCodeUtils().transfromErrorCode(SAR_DEVICENOTEXIST.value()));
        // Pins the small-integer codes that transfromErrorCode gives for two ResultCodes.
        assertEquals(Integer.valueOf(83), new ResultCodeUtils().transfromErrorCode(SAR_SERVERCREATESOCKETERR.value()));
    }

    @Test
    public void aPinCheckThatGetsNoAnswerIsRefused() throws Exception {
        ILocalApplication a = app("silent");
        a.SKF_CreateContainer("c");
        a.SKF_CloseApplication();
        int dead;
        // Binds a free port and then releases it, so nothing listens there afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        dev.setServerAuthInfo("user", "site", Collections.singletonList(new ServerInfo("127.0.0.1", dead)));
        // Generating the encryption key needs the server's PIN check, and with no answer the call
        // reports SAR_PINERR.
        assertEquals(SAR_PINERR, dev.SKF_OpenApplication("silent").SKF_OpenContainer("c").SKF_GenEncECCKeyPair(PIN));
    }

    @Test
    public void jsonIsSentAsJsonAndTheFormFieldIsEncoded() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            // URL-decodes the body, then echoes back the Content-Type and the body separated by a
            // space.
            String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
            byte[] reply = (ex.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        echo.start();
        try {
            ServerInfo info = new ServerInfo("127.0.0.1", echo.getAddress().getPort());
            assertEquals("application/json; charset=utf-8 {}", OkHttpUtils.getInstance().postJson("http://127.0.0.1:" + info.getPort() + "/", "{}"));
            Message m = new Message();
            // A literal "+" would decode to a space, so the match below proves the form field was
            // percent-encoded.
            m.getContent().setPIN("1+1");
            // The leading space is the separator the echo puts between the header and the body.
            String field = " JsonString=" + new Gson().toJson(m);
            assertTrue(OkHttpUtils.getInstance().sendMessageToServerInfo(info, m).endsWith(field));
            assertTrue(new ApplicationAndContainerUtils().sendMessageToServerInfo(info, m).endsWith(field));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void cipherIsC1C2C3AndATamperedC3IsRefused() throws Exception {
        ECCPublicKeyBlob pub = new ECCPublicKeyBlob();
        ECCPrivateKeyBlob pri = new ECCPrivateKeyBlob();
        dev.SKF_GenerateKeyPair_ECC(pub, pri);
        byte[] msg = "layout".getBytes();
        ECCCipherBlob cipher = encrypt(Hex.decode("04" + pub), msg);
        byte[] all = cipher.toByteArray();
        // C1, C2 and C3 in that order: a 65-byte point, the 6 message bytes, and 32 hash bytes, so
        // 103 bytes here.
        assertEquals(65 + msg.length + 32, all.length);
        ECPoint shared = SM2.Instance().ecc_curve.decodePoint(Arrays.copyOf(all, 65))
                .multiply(new BigInteger(1, pri.getDCoordinate())).normalize();
        // C3 must be SM3 of x2, then the message, then y2, where (x2, y2) is the private scalar
        // times C1.
        assertArrayEquals(sm3(shared.getAffineXCoord().getEncoded(), msg, shared.getAffineYCoord().getEncoded()),
                Arrays.copyOfRange(all, all.length - 32, all.length));
        cipher.getHash()[0] ^= 1;
        // A tampered C3 makes both decrypt APIs return null rather than throw.
        assertNull(dev.SKF_ExternalDecrypt_ECC(pri, cipher));
        assertNull(dev.SM2Decrypt(pri.getDCoordinate(), cipher.toByteArray()));
    }
}
