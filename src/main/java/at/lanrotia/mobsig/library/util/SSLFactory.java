/*
 * Builds a TLS 1.2 context whose trust store holds the four PEM certificates embedded in the
 * nested class plus any certificates registered at runtime, and hands out socket factories from
 * it. One shared instance is created lazily by getInstance. addTrustedCertificate appends to a
 * static list and drops that instance, so the next getInstance builds a new context that includes
 * the list. Both methods hold the class lock, so the list and the cached instance are never
 * touched concurrently. Certificates should therefore be registered before getInstance is called.
 * An instance obtained earlier keeps its older trust set.
 */
package at.lanrotia.mobsig.library.util;

import java.io.ByteArrayInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SSLFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(SSLFactory.class); 
	/**
	 * Lazily created by getInstance and reset to null by addTrustedCertificate; both are
	 * synchronized static methods, so access is guarded by the class lock.
	 */
	private static SSLFactory instance = null;
	/**
	 * Assigned once in the constructor; an instance never picks up certificates registered after
	 * it was built.
	 */
	private SSLContext sslContext;
	private static final String TAG_START_CERT = "-----BEGIN CERTIFICATE-----";
	private static final String TAG_END_CERT = "-----END CERTIFICATE-----";
	/**
	 * Replacement text for the PEM markers in load, leaving only the Base64 body.
	 */
	private static final String NOTHING = "";
	/** Certificates a local run adds (a stand-in's), trusted beside the pinned ones. */
	private static final java.util.List<X509Certificate> EXTRA_TRUSTED = new java.util.ArrayList<>();

	/**
	 * Holds each certificate as PEM text with its markers. The first two constants break the body
	 * into lines, while the last two are single-line bodies with no newline after the begin
	 * marker; load strips the markers either way, so both layouts reach the decoder.
	 */
	private class Certificate {

		public static final String ROOT05 = "-----BEGIN CERTIFICATE-----\n"
				+ "MIIFyTCCA7GgAwIBAgIDD820MA0GCSqGSIb3DQEBCwUAMIGLMQswCQYDVQQGEwJB\n"
				+ "VDFIMEYGA1UECgw/QS1UcnVzdCBHZXMuIGYuIFNpY2hlcmhlaXRzc3lzdGVtZSBp\n"
				+ "bSBlbGVrdHIuIERhdGVudmVya2VociBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJv\n"
				+ "b3QtMDUxGDAWBgNVBAMMD0EtVHJ1c3QtUm9vdC0wNTAeFw0xMzA5MjMxMzI0MTFa\n"
				+ "Fw0yMzA5MjAxMTI0MTFaMIGLMQswCQYDVQQGEwJBVDFIMEYGA1UECgw/QS1UcnVz\n"
				+ "dCBHZXMuIGYuIFNpY2hlcmhlaXRzc3lzdGVtZSBpbSBlbGVrdHIuIERhdGVudmVy\n"
				+ "a2VociBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJvb3QtMDUxGDAWBgNVBAMMD0Et\n"
				+ "VHJ1c3QtUm9vdC0wNTCCAiAwDQYJKoZIhvcNAQEBBQADggINADCCAggCggIBAOT7\n"
				+ "jFImpWeBhGjdgsnNqHIBWSI/JOkSpJKXxVDO8kU/a0QFGLp7ca/mjbtt9uTz5dy8\n"
				+ "5HgTI7IKRJ23vTdA1iVEUInOaNLDYqdEoSNFr18GcXZG4Wn/4iHgP88yleqIJqcg\n"
				+ "rMJxXTDJDOxELc7FZXzXB3419g0YFk17q/OqD33e6IyULpPQt25IOMQCIhrfIKWC\n"
				+ "Y79T1UQVBjukO3rctu6Qi0ACtJ/A9nEzWaYi07BoIz/9hMiWsPlwSy80hv0lVZnR\n"
				+ "zXcnOMRtXBnq634ThgGgEEAmRx++FL5fpbg/YKFu4SGOEyV4Lqd6zVivflusP84P\n"
				+ "s/JXfNV7bcnT/K2VrRu/h5hPJ+YLqWg75Cws9RRH16ldgvbim7cg4eUaayx4CI1s\n"
				+ "dYzqN5aJnVnpdDIvGDAYOgQlSwbtxmdnJoBqX4F3MB6e0XSPX4zAVGrspBhhmXod\n"
				+ "+Z356Pnx73K+zi8ZknzjKK/RuLhv0GC+eFikLjc6sieJEVGiXom8HcxXZUtJTBMQ\n"
				+ "Aq5Xvkwh8SKqHqCS1FQsuJt8M2gnECodS/8GCgKTgIcZr7+ogxIQjn0QpSuQ6A7g\n"
				+ "FIZF9tflVnOWH4+ePCqjGl4skGaFbwF2vbPwKcgniqmpI7DV8vDK1b22MnDMLxxZ\n"
				+ "v+rDBqRg36uJbkcU74WQa2gjlk4G07EnowPDudm9AgEDozYwNDAPBgNVHRMBAf8E\n"
				+ "BTADAQH/MBEGA1UdDgQKBAhA+blnvgPSCDAOBgNVHQ8BAf8EBAMCAQYwDQYJKoZI\n"
				+ "hvcNAQELBQADggIBAOIqZcZrWivIqDTLlxEdJh+jss64PCshn5j0Fx8NtnuuyxBt\n"
				+ "g/JjwYiu6cBSQq43nwuZV1LoRX6YlOkpR5/xB8FCCPNzPKprNbNsFSuRMRvkfpLn\n"
				+ "w8WmITjfG77Rn5YNULb1e5SjLaqvt43SOy18ghDUakrJYaOmj6eyoNlUw5d/0YnM\n"
				+ "Y/jZ3zhYlboBUMwK84tJPH8/PajzaMzHmNPZNTD3DoJe+BBhrrxO8Cs0eqKa9tuN\n"
				+ "r+sDTCfD3q5s3VUUrz8d64+atnhJ7rz5HndgAiTc3t7ppfuRphx6skng978dB66G\n"
				+ "y7vZANfLARjv6MOPDAcwcFjB8mPqjP22rePoBzw9WwWHdMs15e8Jt7ughGm8QXFj\n" + "2zKcQeFfftp2bZOjroX65YzJUqwny2CzNixJqQTeuCcrCTHEkpPpjNGkS/2+VlGw\n"
				+ "2LfOnUXDG0gv0bMw935cqVsxP+UFm+F2qdf1KYZzVxy9L9vXGRb0JTTxgxa0MlgL\n"
				+ "sVlO44vQoyuLG0DC9+NSqE5K7nXp7WOZGwb7MI38HleZ7M4UKOOgjS3r7wceDAKO\n"
				+ "jEjMiNqmrXmUtKzpDDC2/wY7FHGVhfuwesuLSFly21AA8reNeSvNBJWSdUkCllSi\n" + "HVSFu2CvfX2qs735cDxZesGB/KxQABgS5LXcXdilWF4dXydpjszb76pXGquE\n"
				+ "-----END CERTIFICATE-----";

		public static final String ROOT07 = "-----BEGIN CERTIFICATE-----\n"
				+ "MIIFzDCCA7SgAwIBAgIEU/TqiTANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n"
				+ "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n"
				+ "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPQS1UcnVzdC1S\n"
				+ "b290LTA3MRgwFgYDVQQDDA9BLVRydXN0LVJvb3QtMDcwHhcNMTgwNTE3MTEyMzIy\n"
				+ "WhcNMzYxMTE5MTAyMzIyWjCBizELMAkGA1UEBhMCQVQxSDBGBgNVBAoMP0EtVHJ1\n"
				+ "c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUgaW0gZWxla3RyLiBEYXRlbnZl\n"
				+ "cmtlaHIgR21iSDEYMBYGA1UECwwPQS1UcnVzdC1Sb290LTA3MRgwFgYDVQQDDA9B\n"
				+ "LVRydXN0LVJvb3QtMDcwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCj\n"
				+ "B75eAfol2AWPNH+REygfWrnDIkDvLEBKo1BGXWG42Tgou5ZePw3xqZR0pm+NkEpq\n"
				+ "gP0N2asqAr1wCOhJoeqb9+YTm94fKQDxqLUeGnhOosDXBaa3x2FTtaCFkbVaVD73\n"
				+ "z337Uo4ScDjMm0UM34mVp3f45WcDW5HCAdRbCnt/fVgurAvDuXc7EZbum/zpJ3hL\n"
				+ "0yvWJL4CfKiJI3XXHiUfX2KSoSL0fskDSQiRxZnNlTLSXn+fKUgoyZFXQnP6esGx\n"
				+ "3QLcAqdUAmLzhJMAWMdiV8zaGWj7KFC7BG1nS4SB4zDcfC9/0S56LsVio4gK01qH\n"
				+ "eOj2p1ErLXKDpA2M5MnmPaV8zsHDM4ZoNVJZUhiT/2LJalNxt7NRfoCpud9q+10d\n"
				+ "QMZXs1SBukZNgV2811crrJmnkuIqnOZa8nA2M2taIccPt8TyVwA16nQklCufBuvO\n"
				+ "rePW5el0WVCxie985VyK1VG15GFPbNMkyeTCu4corrnmm+NKaE6jllllRl0AeXBg\n"
				+ "XWhOo5ydkBmoblMGmKZ5VKcSYnahDj3Wa7dNLqq+352pVh8dR2OsvgCyxExP1l23\n"
				+ "suuJiPZyZV7h9PHtDGalKFFnfaykS6paRZxAJ0jG8DkcO4VTu/GwgvAGTwhWTKzx\n"
				+ "SWIu0RkCmESItpo1M/L3jc684zpXCZ8OffDYIRO1YQIDAQABozYwNDARBgNVHQ4E\n"
				+ "CgQIRMARrVMnh/QwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wDQYJ\n"
				+ "KoZIhvcNAQELBQADggIBAJ9HSOryu7RWucc9MEDU06OVlhj0Eb+EuGQWggqm+oSV\n"
				+ "+7yc+6R8OK1NVIEWNGDX71CZ/4jSL8+kEMiHAmAZeR912uCDcXPsyYCSIYxA1enn\n"
				+ "lgJUCJq6Qm+/pXJk+er/FtaB75bOZPKP3lwVj58YY4ZepcVZp+3GCGBk/JiVegH3\n"
				+ "DT2FyjLrbSG1UNyWilpBc9VJbqClOFi1fsgZ9P0Fy/5/yNRKEY0HP0drSA/bBsT/\n"
				+ "YyR88Ncke5Ll6JN9nPldMI7rksMwmmBh4B61xJUh9VPW05gd33mja4Btl6cy/cJK\n"
				+ "aftMnqs/NK12+7CaPYY978Cm7BcmmYSLKLTRwfOiLAGheL4atHfVmM3jcvVkIrpc\n"
				+ "iVZEjT896yaCdLv6nvEVMhZsE5egnKi9yA91pkMtcG7QbC3D3VdnWWqq/Z/z0gWb\n"
				+ "Ddqv6ecjMZHmqlm86HHO6DaZ1Nv3naJtmpLwfYZiOUqYN1nETZWv1nt10HePgamr\n"
				+ "tWwcOrBQDQPTI42GEy6G0YG73HU8x7ROl3Xsp7BEMxUhrrcTnTamTCmmmahepRQc\n"
				+ "QxIF9tbC1ypP510iF/U+N8+WIgYhMnsFU65ngQ/4TOU/yHbSbzuQx5DomsX4GN5U\n"
				+ "dtlFW5xfmmm1ngDkm4t7c066WcvkwvNh3U4kOUWG0pxbG4yE6iYiL+IWy/LW12GI\n"
				+ "-----END CERTIFICATE-----\n";

		public static final String DIGI_CERT_SHA2_SECURE_SERVER_CA = "-----BEGIN CERTIFICATE-----"
				+ "MIIElDCCA3ygAwIBAgIQAf2j627KdciIQ4tyS8+8kTANBgkqhkiG9w0BAQsFADBhMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBDQTAeFw0xMzAzMDgxMjAwMDBaFw0yMzAzMDgxMjAwMDBaME0xCzAJBgNVBAYTAlVTMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxJzAlBgNVBAMTHkRpZ2lDZXJ0IFNIQTIgU2VjdXJlIFNlcnZlciBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANyuWJBNwcQwFZA1W248ghX1LFy949v/cUP6ZCWA1O4Yok3wZtAKc24RmDYXZK83nf36QYSvx6+M/hpzTc8zl5CilodTgyu5pnVILR1WN3vaMTIa16yrBvSqXUu3R0bdKpPDkC55gIDvEwRqFDu1m5K+wgdlTvza/P96rtxcflUxDOg5B6TXvi/TC2rSsd9f/ld0Uzs1gN2ujkSYs58O09rg1/RrKatEp0tYhG2SS4HD2nOLEpdIkARFdRrdNzGXkujNVA075ME/OV4uuPNcfhCOhkEAjUVmR7ChZc6gqikJTvOX6+guqw9ypzAO+sf0/RR3w6RbKFfCs/mC/bdFWJsCAwEAAaOCAVowggFWMBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgGGMDQGCCsGAQUFBwEBBCgwJjAkBggrBgEFBQcwAYYYaHR0cDovL29jc3AuZGlnaWNlcnQuY29tMHsGA1UdHwR0MHIwN6A1oDOGMWh0dHA6Ly9jcmwzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RDQS5jcmwwN6A1oDOGMWh0dHA6Ly9jcmw0LmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RDQS5jcmwwPQYDVR0gBDYwNDAyBgRVHSAAMCowKAYIKwYBBQUHAgEWHGh0dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9DUFMwHQYDVR0OBBYEFA+AYRyCMWHVLyjnjUY4tCzhxtniMB8GA1UdIwQYMBaAFAPeUDVW0Uy7ZvCj4hsbw5eyPdFVMA0GCSqGSIb3DQEBCwUAA4IBAQAjPt9L0jFCpbZ+QlwaRMxp0Wi0XUvgBCFsS+JtzLHgl4+mUwnNqipl5TlPHoOlblyYoiQm5vuh7ZPHLgLGTUq/sELfeNqzqPlt/yGFUzZgTHbO7Djc1lGA8MXW5dRNJ2Srm8c+cftIl7gzbckTB+6WohsYFfZcTEDts8Ls/3HB40f/1LkAtDdC2iDJ6m6K7hQGrn2iWZiIqBtvLfTyyRRfJs8sjX7tN8Cp1Tm5gr8ZDOo0rwAhaPitc+LJMto4JQtV05od8GiG7S5BNO98pVAdvzr508EIDObtHopYJeS4d60tbvVS3bR0j6tJLp07kzQoH3jOlOrHvdPJbRzeXDLz"
				+ "-----END CERTIFICATE-----";
		public static final String DIGI_CERT_TLS_RSA_SHA256_2020_CA1 = "-----BEGIN CERTIFICATE-----"
				+ "MIIEvjCCA6agAwIBAgIQBtjZBNVYQ0b2ii+nVCJ+xDANBgkqhkiG9w0BAQsFADBhMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBDQTAeFw0yMTA0MTQwMDAwMDBaFw0zMTA0MTMyMzU5NTlaME8xCzAJBgNVBAYTAlVTMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxKTAnBgNVBAMTIERpZ2lDZXJ0IFRMUyBSU0EgU0hBMjU2IDIwMjAgQ0ExMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwUuzZUdwvN1PWNvsnO3DZuUfMRNUrUpmRh8sCuxkB+Uu3Ny5CiDt3+PE0J6aqXodgojlEVbbHp9YwlHnLDQNLtKS4VbL8Xlfs7uHyiUDe5pSQWYQYE9XE0nw6Ddng9/n00tnTCJRpt8OmRDtV1F0JuJ9x8piLhMbfyOIJVNvwTRYAIuE//i+p1hJInuWraKImxW8oHzf6VGo1bDtN+I2tIJLYrVJmuzHZ9bjPvXj1hJeRPG/cUJ9WIQDgLGBAfr5yjK7tI4nhyfFK3TUqNaX3sNk+crOU6JWvHgXjkkDKa77SU+kFbnO8lwZV21reacroicgE7XQPUDTITAHk+qZ9QIDAQABo4IBgjCCAX4wEgYDVR0TAQH/BAgwBgEB/wIBADAdBgNVHQ4EFgQUt2ui6qiqhIx56rTaD5iyxZV2ufQwHwYDVR0jBBgwFoAUA95QNVbRTLtm8KPiGxvDl7I90VUwDgYDVR0PAQH/BAQDAgGGMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjB2BggrBgEFBQcBAQRqMGgwJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmRpZ2ljZXJ0LmNvbTBABggrBgEFBQcwAoY0aHR0cDovL2NhY2VydHMuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0R2xvYmFsUm9vdENBLmNydDBCBgNVHR8EOzA5MDegNaAzhjFodHRwOi8vY3JsMy5kaWdpY2VydC5jb20vRGlnaUNlcnRHbG9iYWxSb290Q0EuY3JsMD0GA1UdIAQ2MDQwCwYJYIZIAYb9bAIBMAcGBWeBDAEBMAgGBmeBDAECATAIBgZngQwBAgIwCAYGZ4EMAQIDMA0GCSqGSIb3DQEBCwUAA4IBAQCAMs5eC91uWg0Kr+HWhMvAjvqFcO3aXbMM9yt1QP6FCvrzMXi3cEsaiVi6gL3zax3pfs8LulicWdSQ0/1s/dCYbbdxglvPbQtaCdB73sRD2Cqk3p5BJl+7j5nL3a7hqG+fh/50tx8bIKuxT8b1Z11dmzzp/2n3YWzW2fP9NsarA4h20ksudYbj/NhVfSbCEXffPgK2fPOre3qGNm+499iTcc+G33Mw+nur7SpZyEKEOxEXGlLzyQ4UfaJbcme6ce1XR2bFuAJKZTRei9AqPCCcUZlM51Ke92sRKw2Sfh3oius2FkOH6ipjv3U/697EA7sKPPcw7+uvTPyLNhBzPvOk"
				+ "-----END CERTIFICATE-----";
	}

	/**
	 * Any failure getting the protocol or trust factory surfaces as one of the declared exceptions
	 * and propagates out of getInstance, leaving the cached instance unset.
	 */
	private SSLFactory() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		// SSLContext.getInstance throws NoSuchAlgorithmException if the platform offers no TLSv1.2
		// implementation.
		sslContext = SSLContext.getInstance("TLSv1.2");
		final KeyStore keyStore = buildKeyStore();
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		// The certificate entries put into the store become the trust anchors the resulting trust
		// managers check server chains against.
		tmf.init(keyStore);
		// Null key managers mean the context presents no client certificate; the null random
		// source makes the context use the platform default.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	/**
	 * The whole check-then-create runs under the class lock, so concurrent first callers share a
	 * single instance rather than building two contexts.
	 */
	public synchronized static SSLFactory getInstance() throws KeyStoreException, NoSuchAlgorithmException,
			KeyManagementException {
		if (instance == null) {
			instance = new SSLFactory();
		}
		return instance;
	}

	/**
	 * Trusts one more certificate (e.g. a local stand-in's) beside the pinned ones; the context is
	 * built anew on the next getInstance().
	 */
	public synchronized static void addTrustedCertificate(X509Certificate cert) {
		// Reads of this list happen in buildKeyStore, reached only through the constructor inside
		// the synchronized getInstance, so appends here never race with them.
		EXTRA_TRUSTED.add(cert);
		// Dropping the cached instance forces a rebuild on the next getInstance; callers still
		// holding the previous instance keep its context.
		instance = null;
	}

	private KeyStore buildKeyStore() {
		try {
			// The platform default store type is used; the store lives only in memory and is never
			// written out.
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());		
			// Loading with a null stream creates an empty store; without this step
			// setCertificateEntry throws because the store is uninitialized.
			ks.load(null, null);
			// Alias names are just unique keys inside this store; setCertificateEntry replaces any
			// entry with the same alias, so each of the four fixed entries needs its own alias.
			ks.setCertificateEntry("root05", load(Certificate.ROOT05));
			ks.setCertificateEntry("usertrust", load(Certificate.DIGI_CERT_SHA2_SECURE_SERVER_CA));			
			ks.setCertificateEntry("root07", load(Certificate.ROOT07));
			
			ks.setCertificateEntry("digicert_TLS_RSA_SHA256_2020_CA1", load(Certificate.DIGI_CERT_TLS_RSA_SHA256_2020_CA1));
			// Aliases come from list positions, e.g. two registered certificates become extra0 and
			// extra1. The list is only ever appended to, so each rebuild reuses the same alias for
			// the same certificate. The same certificate registered twice gets two entries.
			for (int i = 0; i < EXTRA_TRUSTED.size(); i++) {
				ks.setCertificateEntry("extra" + i, EXTRA_TRUSTED.get(i));
			}
			return ks;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Returns null instead of throwing when decoding or parsing fails, after logging the cause.
	 */
	private static X509Certificate load(final String cert) {
		X509Certificate toReturn = null;
		try {			
			// strip the PEM markers before decoding
			final String withoutEndTag = cert.replaceAll(TAG_START_CERT, NOTHING).replaceAll(TAG_END_CERT, NOTHING);			
			final byte[] decodedCert = Base64.decode(withoutEndTag);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The cast holds because an X.509 certificate factory produces X509Certificate
			// objects; generateCertificate reads the first certificate in the decoded bytes.
			toReturn = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodedCert));
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		return toReturn;
	}

	/**
	 * Each call asks this instance's context for its factory, so sockets from it trust only the
	 * certificates present when this instance was constructed.
	 */
	public SSLSocketFactory getSocketFactory() {
		return sslContext.getSocketFactory();
	}
}
