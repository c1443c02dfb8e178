// Stand-in for the CA service CAplug talks to (not served here): /v1/cert/getP10body.action,
// /v1/cert/getP10.action and /v1/cert/getP7Sign.action, JSON message_header / message_content,
// errorCode "0" on success. It checks the device's signatures and builds its answers with
// BouncyCastle's ASN.1 classes; issueCert plays the CA's issuing step. Loopback only, free port.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

/**
 * Plays the CA side in-process so CAplug's certificate flows can run against it; each start makes
 * a new 2048-bit RSA CA key held only in memory, so certificates from issueCert chain to that
 * running instance alone. A request is answered only after the device's signature verifies, with
 * errorCode 1 when it does not, 2 when anything throws and 3 for an unknown path. The getP10
 * request carries an empty attribute set, and the getP7Sign signed-data has no signed attributes
 * and embeds the signed bytes.
 */
public class CaServer {
    static final ASN1ObjectIdentifier SM2_CURVE = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
    static final ASN1ObjectIdentifier SM2_SIGN = new ASN1ObjectIdentifier("1.2.156.10197.1.301.1");
    static final ASN1ObjectIdentifier SM3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
    static final ASN1ObjectIdentifier SM3_WITH_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

    private final HttpServer http;
    private final KeyPair caKey;
    private final X500Name caName = new X500Name("CN=CaServer stand-in CA");

    private CaServer(HttpServer http, KeyPair caKey) {
        this.http = http;
        this.caKey = caKey;
    }

    /** Starts the service on 127.0.0.1, on a free port, with a fresh RSA CA key. */
    public static CaServer start() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            final CaServer ca = new CaServer(http, generator.generateKeyPair());
            http.createContext("/v1/cert/", exchange -> ca.handle(exchange));
            http.start();
            return ca;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("CA service stand-in did not start", e);
        }
    }

    /** Base URL CAplug takes as its CA server (CAserverIP / url argument, or getSignValueP7's appName). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject header = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject in = request.getJSONObject("message_content");
            String path = exchange.getRequestURI().getPath();
            boolean rsa = "0".equals(in.getString("algorithm"));
            byte[] signature = new byte[0];
            if (path.endsWith("/getP10body.action")) {
                content.put("orgText", Base64.toBase64String(requestInfo(in, rsa).getEncoded()));
            } else if (path.endsWith("/getP10.action")) {
                CertificationRequestInfo info = requestInfo(in, rsa);
                String type = signType(in.getString("p10appData"));
                byte[] message = signedBytes(Base64.toBase64String(info.getEncoded()), type);
                signature = verify(info.getSubjectPublicKeyInfo(), rsa, in.getString("signValue"), message, isHashed(type));
                if (signature != null) {
                    AlgorithmIdentifier alg = rsa ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE)
                            : new AlgorithmIdentifier(SM3_WITH_SM2);
                    content.put("certP10", Base64.toBase64String(
                            new CertificationRequest(info, alg, new DERBitString(signature)).getEncoded()));
                }
            } else if (path.endsWith("/getP7Sign.action")) {
                Certificate cert = Certificate.getInstance(Base64.decode(in.getString("signCert")));
                String type = signType(in.getString("signappData"));
                byte[] message = signedBytes(in.getString("orgText"), type);
                signature = verify(cert.getSubjectPublicKeyInfo(), rsa, in.getString("signValue"), message, isHashed(type));
                if (signature != null) {
                    content.put("certP7", Base64.toBase64String(signedData(cert, rsa, message, signature).getEncoded()));
                }
            } else {
                header.put("errorCode", "3");
                header.put("errorInfo", "未知接口 " + path);
            }
            if (signature == null) {
                header.put("errorCode", "1");
                header.put("errorInfo", "签名验证失败");
            }
        } catch (Exception e) {
            header.put("errorCode", "2");
            header.put("errorInfo", "请求无效: " + e);
        }
        if (!header.containsKey("errorCode")) {
            header.put("errorCode", "0");
            header.put("errorInfo", "成功");
        }
        // message_content is always there: CAplug reads it before it looks at errorCode.
        JSONObject reply = new JSONObject();
        reply.put("message_header", header);
        reply.put("message_content", content);
        VersionServer.sendJson(exchange, reply);
    }

    /** The PKCS#10 CertificationRequestInfo for the key and subject fields of a getP10body / getP10 request. */
    static CertificationRequestInfo requestInfo(JSONObject in, boolean rsa) {
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        addRdn(subject, BCStyle.CN, in.getString("personalName"));
        addRdn(subject, BCStyle.SERIALNUMBER, in.getString("idCard"));
        addRdn(subject, BCStyle.OU, in.getString("certType"));
        addRdn(subject, BCStyle.ST, in.getString("strS"));
        addRdn(subject, BCStyle.L, in.getString("strL"));
        addRdn(subject, BCStyle.EmailAddress, in.getString("strE"));
        SubjectPublicKeyInfo key;
        if (rsa) {
            key = SubjectPublicKeyInfo.getInstance(Base64.decode(in.getString("publicKeyX509")));
        } else {
            byte[] point = Hex.decode(in.getString("publicKey"));
            if (point.length == 64) {
                point = concat(new byte[]{4}, point);
            }
            key = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, SM2_CURVE), point);
        }
        return new CertificationRequestInfo(subject.build(), key, new DERSet());
    }

    private static void addRdn(X500NameBuilder subject, ASN1ObjectIdentifier type, String value) {
        if (value != null && !value.isEmpty()) {
            subject.addRDN(type, value);
        }
    }

    /**
     * The sign type CAplug.signText / signTextRSA used: the 7th comma field of p10appData (getP10's
     * pinCode, getP10RSA's pin) or of signappData ("signType" + unit of getSignValueP7 / -RSA).
     */
    static String signType(String appData) {
        String[] fields = appData == null ? new String[0] : appData.split(",", -1);
        return fields.length > 6 ? fields[6].replace("signType", "") : "";
    }

    /** Sign types 10/11/12/13 sign the Base64-decoded text, the others the text's UTF-8 bytes. */
    static byte[] signedBytes(String orgText, String signType) {
        if (signType.equals("10") || signType.equals("11") || signType.equals("12") || signType.equals("13")) {
            return Base64.decode(orgText);
        }
        return orgText.getBytes(StandardCharsets.UTF_8);
    }

    /** Sign types 3 and 13 sign the bytes as they are; the others hash them first. */
    static boolean isHashed(String signType) {
        return !signType.equals("3") && !signType.equals("13");
    }

    /**
     * Checks signValue over message as the device made it: SM2 over SM3 with Z (id
     * "1234567812345678") of the message, or over the message itself when not hashed; RSA as
     * PKCS#1 v1.5 (signValue in Base64, as RSASignatureBlob.toString gives it) over a SHA-1
     * DigestInfo of SHA-1(message), or of the message when not hashed.
     * Returns the signature as it goes into PKCS#10 / PKCS#7 (SM2: DER SEQUENCE of r, s), or null
     * when it does not verify.
     */
    static byte[] verify(SubjectPublicKeyInfo key, boolean rsa, String signValue, byte[] message, boolean hashed) throws Exception {
        if (rsa) {
            byte[] signature = Base64.decode(signValue);
            byte[] digest = message;
            if (hashed) {
                SHA1Digest sha1 = new SHA1Digest();
                sha1.update(message, 0, message.length);
                digest = new byte[sha1.getDigestSize()];
                sha1.doFinal(digest, 0);
            }
            ASN1EncodableVector digestInfo = new ASN1EncodableVector();
            digestInfo.add(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE));
            digestInfo.add(new DEROctetString(digest));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(publicKey);
            verifier.update(new DERSequence(digestInfo).getEncoded());
            return verifier.verify(signature) ? signature : null;
        }
        int comma = signValue.indexOf(",S:");
        BigInteger r = new BigInteger(1, Hex.decode(signValue.substring("R:".length(), comma)));
        BigInteger s = new BigInteger(1, Hex.decode(signValue.substring(comma + ",S:".length())));
        byte[] point = key.getPublicKeyData().getBytes();
        SM2 sm2 = SM2.Instance();
        PKI_DATA e = new PKI_DATA(message);
        if (hashed) {
            e = new PKI_DATA();
            sm2.sm3Digest.SM32hash(new PKI_DATA(message), new PKI_DATA(point), new PKI_DATA("1234567812345678"), e);
        }
        byte[] rs = concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
        if (sm2.sm2Sign.verifySignData(e, new PKI_DATA(point), new PKI_DATA(rs)) != 0) {
            return null;
        }
        return new DERSequence(new ASN1Integer[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
    }

    /** PKCS#7 signed-data holding the signed bytes, the signer's certificate and its signature. */
    static ContentInfo signedData(Certificate cert, boolean rsa, byte[] message, byte[] signature) {
        AlgorithmIdentifier digestAlg = rsa ? new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE)
                : new AlgorithmIdentifier(SM3);
        AlgorithmIdentifier signatureAlg = rsa ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(SM2_SIGN);
        SignerInfo signer = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert)), digestAlg,
                (ASN1Set) null, signatureAlg, new DEROctetString(signature), (ASN1Set) null);
        SignedData signed = new SignedData(new DERSet(digestAlg), new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(message)),
                new DERSet(cert), null, new DERSet(signer));
        return new ContentInfo(CMSObjectIdentifiers.signedData, signed);
    }

    /**
     * The CA's issuing step, which CAplug never asks for over the wire: an X.509 v3 certificate
     * (Base64 DER) for the subject and key of a PKCS#10 request (certP10), signed SHA256withRSA by
     * this CA's key. CAplug.importCertSign / importCertSignRSA then take it.
     */
    public String issueCert(String certP10Base64) throws Exception {
        CertificationRequestInfo info = CertificationRequest.getInstance(Base64.decode(certP10Base64)).getCertificationRequestInfo();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom())));
        tbs.setSignature(alg);
        tbs.setIssuer(caName);
        tbs.setStartDate(new Time(new Date(now - 3600_000L)));
        tbs.setEndDate(new Time(new Date(now + 365L * 24 * 3600_000L)));
        tbs.setSubject(info.getSubject());
        tbs.setSubjectPublicKeyInfo(info.getSubjectPublicKeyInfo());
        TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(caKey.getPrivate());
        signer.update(tbsCertificate.getEncoded());
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbsCertificate);
        cert.add(alg);
        cert.add(new DERBitString(signer.sign()));
        return Base64.toBase64String(Certificate.getInstance(new DERSequence(cert)).getEncoded());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static void main(String[] args) {
        CaServer ca = start();
        System.out.println("CA service stand-in at " + ca.url());
    }
}
