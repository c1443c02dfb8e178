/*
 * Drives CAplug's SM2 and RSA key, request, import, export and PKCS#7 signing calls under
 * Robolectric, against a collaboration server and a CA server started once for the class. Each
 * lifecycle test generates a key and PKCS#10 request, has the CA issue a certificate from it,
 * imports it, reads it back, signs through the CA and replaces it. Results come back as string
 * maps whose "errorCode" is "0" on success. Other tests pin the error codes for missing apps,
 * containers, certificates and wrong PINs, a CA refusal, and concurrent imports into two
 * containers.
 */
package ph.a;

import static org.junit.Assert.*;

import android.app.Activity;

import com.melvinix.securecore.bean.HttpCode;
import com.melvinix.securecore.bean.ResultCode;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.CaServer;
import server.CollaborationServer;

/** Jobs 7-8: CAplug's SM2 and RSA certificate calls against the collaboration and CA replacements. */
@RunWith(RobolectricTestRunner.class)
public class CAplugTest {
    private static final String IP = "127.0.0.1", PIN = "12345678", DATA = "hello";
    private static CollaborationServer collab;
    private static CaServer ca;
    private static int port;
    /**
     * JUnit builds these per test instance, so each test gets its own activity and CAplug while
     * the servers and port stay shared.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final CAplug plug = new CAplug();

    @BeforeClass
    public static void startServers() {
        collab = CollaborationServer.start();
        ca = CaServer.start();
        // CAplug calls take the collaboration server's port; the CA is reached through ca.url().
        port = collab.port();
        new HttpCode().setHttp("http://");
    }

    @AfterClass
    public static void stopServers() {
        ca.stop();
        collab.stop();
    }

    private Map<String, String> p10(String app, String container) {
        return plug.getP10(act, ca.url(), IP, port, app, PIN, container, "张三", "CN", "Beijing", "Haidian", "a@b.cn", "1", "10");
    }

    /**
     * Fails with the whole result map as the message unless errorCode is "0", then decodes certP10
     * as a Base64 DER PKCS#10 request.
     */
    private static CertificationRequestInfo request(Map<String, String> r) {
        assertEquals(r.toString(), "0", r.get("errorCode"));
        return CertificationRequest.getInstance(Base64.decode(r.get("certP10"))).getCertificationRequestInfo();
    }

    /**
     * The P7 must be CMS signedData that carries DATA itself as encapsulated content and lists
     * cert as its first certificate.
     */
    private static void assertP7(Map<String, String> r, String cert) throws Exception {
        assertEquals(r.toString(), "0", r.get("errorCode"));
        ContentInfo ci = ContentInfo.getInstance(Base64.decode(r.get("certP7")));
        assertEquals(CMSObjectIdentifiers.signedData, ci.getContentType());
        SignedData sd = SignedData.getInstance(ci.getContent());
        assertArrayEquals(DATA.getBytes(StandardCharsets.UTF_8),
                ASN1OctetString.getInstance(sd.getEncapContentInfo().getContent()).getOctets());
        assertEquals(cert, Base64.toBase64String(sd.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded()));
    }

    private static String code(Map<String, String> r) {
        return r.get("errorCode");
    }

    @Test
    public void sm2CertificateLifecycle() throws Exception {
        Map<String, String> r = p10("Sm2App", "c1");
        CertificationRequestInfo info = request(r);
        String key = plug.getPublicKey(act, "Sm2App", PIN, "c1").get("publicKey");
        // Hex.toHexString gives lowercase, so the key from getPublicKey is lowered before checking
        // that the request's public key bits end with it.
        assertTrue(Hex.toHexString(info.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()).endsWith(key.toLowerCase()));
        assertEquals("张三", info.getSubject().getRDNs()[0].getFirst().getValue().toString());

        String p10 = r.get("certP10");
        String cert = ca.issueCert(p10);
        assertEquals("0", code(plug.importCertSign(act, cert, IP, port, "Sm2App", "c1")));
        // Export returns the imported Base64 certificate unchanged.
        assertEquals(cert, plug.exportCert(act, IP, port, "Sm2App", "c1", PIN).get("cert"));
        assertP7(plug.getSignValueP7(act, ca.url(), IP, port, "Sm2App", PIN, "c1", "1", DATA), cert);

        // A second certificate is issued from the same request; importCertECC must replace the
        // first one in c1.
        String renewed = ca.issueCert(p10);
        assertEquals("0", code(plug.importCertECC(act, "Sm2App", IP, port, "Sm2App", "c1", renewed)));
        assertEquals(renewed, plug.exportCert(act, IP, port, "Sm2App", "c1", PIN).get("cert"));

        assertEquals("0", code(plug.deleteCert(act, "Sm2App", "c1")));
        // After deletion, export gives 100806, the same code as for a container that was never
        // created.
        assertEquals("100806", code(plug.exportCert(act, IP, port, "Sm2App", "c1", PIN)));
    }

    @Test
    public void rsaCertificateLifecycle() throws Exception {
        Map<String, String> r = plug.getP10RSA(act, ca.url(), IP, port, "RsaApp", PIN, "r1", "李四", "CN", "Shanghai",
                "Pudong", "c@d.cn", "1", "10");
        CertificationRequestInfo info = request(r);
        Map<String, String> pub = plug.getPublicKeyRSA(act, "RsaApp", PIN, "r1");
        assertEquals("0", code(pub));
        byte[] x509 = Base64.decode(pub.get("publicKeyX509"));
        // The public key from getPublicKeyRSA must be exactly the request's SubjectPublicKeyInfo
        // encoding, so it can verify the signature below.
        assertArrayEquals(x509, info.getSubjectPublicKeyInfo().getEncoded());

        Map<String, String> signed = plug.signTextRSA(act, "RsaApp", "r1", PIN, DATA, "1");
        assertEquals("0", code(signed));
        // signValue must be a plain SHA1withRSA signature over the UTF-8 bytes of DATA under that
        // key.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509)));
        verifier.update(DATA.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(signed.get("signValue"))));

        String cert = ca.issueCert(r.get("certP10"));
        assertEquals("0", code(plug.importCertSignRSA(act, cert, IP, port, "RsaApp", "r1")));
        assertEquals(cert, plug.exportCertRSA(act, IP, port, "RsaApp", "r1", PIN).get("cert"));
        assertP7(plug.getSignValueP7RSA(act, ca.url(), IP, port, "RsaApp", PIN, "r1", "1", DATA), cert);

        String renewed = ca.issueCert(r.get("certP10"));
        assertEquals("0", code(plug.importCertECCProRSA(act, "RsaApp", renewed, PIN, "r1")));
        assertEquals(renewed, plug.exportCertRSA(act, IP, port, "RsaApp", "r1", PIN).get("cert"));
        // A certificate imported through importCertRSAECC is then visible to the SM2 exportCert
        // path on the same container.
        assertEquals("0", code(plug.importCertRSAECC(act, "RsaApp", IP, port, "RsaApp", "r1", cert)));
        assertEquals(cert, plug.exportCert(act, IP, port, "RsaApp", "r1", PIN).get("cert"));
    }

    @Test
    public void stepErrorCodes() {
        // An unknown app gives 100603 for export and for RSA signing, while deleteCert on it still
        // reports 0.
        assertEquals("100603", code(plug.exportCert(act, IP, port, "NoSuchApp", "c1", PIN)));
        assertEquals("100603", code(plug.signTextRSA(act, "NoSuchApp", "c1", PIN, DATA, "1")));
        assertEquals("0", code(plug.deleteCert(act, "NoSuchApp", "c1")));
        // An app name containing a space and '!' is refused with 100503.
        assertEquals("100503", code(p10("bad app!", "c1")));

        // ErrApp/c1 gets a key but no certificate, which separates 101702 (no certificate in c1)
        // from 100806 (no container c2).
        request(p10("ErrApp", "c1"));
        assertEquals("100806", code(plug.exportCert(act, IP, port, "ErrApp", "c2", PIN)));
        assertEquals("100806", code(plug.importCertSign(act, "AAAA", IP, port, "ErrApp", "c2")));
        assertEquals("101702", code(plug.exportCert(act, IP, port, "ErrApp", "c1", PIN)));
        // A wrong PIN comes back as the SAR_PINERR value, written as a string.
        assertEquals(String.valueOf(ResultCode.SAR_PINERR.value()),
                code(plug.getSignValueP7(act, ca.url(), IP, port, "ErrApp", "87654321", "c1", "1", DATA)));
        // c1 holds an SM2 key, and RSA signing on it gives 101301.
        assertEquals("101301", code(plug.signTextRSA(act, "ErrApp", "c1", PIN, DATA, "1")));
    }

    @Test
    public void caRefusesSignatureOfAnotherKey() throws Exception {
        request(p10("KeyApp", "own"));
        // The certificate is issued for the key of container "other" but imported into "own", so
        // the CA refuses the P7 signature with "1" and gives no certP7.
        String otherCert = ca.issueCert(p10("KeyApp", "other").get("certP10"));
        assertEquals("0", code(plug.importCertSign(act, otherCert, IP, port, "KeyApp", "own")));
        Map<String, String> r = plug.getSignValueP7(act, ca.url(), IP, port, "KeyApp", PIN, "own", "1", DATA);
        assertEquals("1", code(r));
        assertNull(r.get("certP7"));
    }

    @Test
    public void concurrentImportsKeepToTheirOwnContainers() throws Exception {
        request(p10("TwoApp", "t1"));
        request(p10("TwoApp", "t2"));
        // Short Base64 values; the test only needs each container to end up with its own one.
        String[] certs = {"AQID", "BAUG"};
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> codes = new ArrayList<>();
        // 400 imports alternate between t1 and t2 on two threads; every one must return "0", and
        // neither container may end up with the other's value.
        for (int i = 0; i < 400; i++) {
            int n = i % 2;
            codes.add(pool.submit(() -> code(plug.importCertSign(act, certs[n], IP, port, "TwoApp", "t" + (n + 1)))));
        }
        for (Future<String> c : codes) {
            assertEquals("0", c.get());
        }
        pool.shutdown();
        assertEquals(certs[0], plug.exportCert(act, IP, port, "TwoApp", "t1", PIN).get("cert"));
        assertEquals(certs[1], plug.exportCert(act, IP, port, "TwoApp", "t2", PIN).get("cert"));
    }
}
