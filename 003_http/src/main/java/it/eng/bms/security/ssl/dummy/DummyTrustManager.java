package it.eng.bms.security.ssl.dummy;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager che non valida le catene di certificati: accetta qualunque certificato.
 * Da usare solo verso server di cui ci si fida (test, reti interne).
 */
public class DummyTrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
