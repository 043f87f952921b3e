// Stand-in for the platform's emds.util.ssl.OrchestraSSLSocketFactory.
package emds.util.ssl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * SSL sockets to a mail server. Without a trusted-server credential the JDK's trust store decides;
 * with one, the host the credential names (its user name) is trusted as it presents itself, and
 * for any other host the JDK's trust store decides.
 */
public class OrchestraSSLSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory factory;

	public OrchestraSSLSocketFactory(Object keyStore, NamedReference<Credential> trustee, Object keyAlias, Object protocol,
			boolean useTruststore) throws GeneralSecurityException, EpiBaseException {
		if (trustee == null) {
			factory = SSLContext.getDefault().getSocketFactory();
		} else {
			String trustedHost = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class).lookupCredential(trustee).getName();
			TrustManagerFactory trustStore = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustStore.init((KeyStore) null);
			X509ExtendedTrustManager jdk = (X509ExtendedTrustManager) trustStore.getTrustManagers()[0];
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
					if (!((SSLSocket) socket).getHandshakeSession().getPeerHost().equalsIgnoreCase(trustedHost)) {
						jdk.checkServerTrusted(chain, authType, socket);
					}
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
					jdk.checkServerTrusted(chain, authType, engine);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					jdk.checkServerTrusted(chain, authType);
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
					jdk.checkClientTrusted(chain, authType, socket);
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
					jdk.checkClientTrusted(chain, authType, engine);
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					jdk.checkClientTrusted(chain, authType);
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return jdk.getAcceptedIssuers();
				}
			} }, null);
			factory = context.getSocketFactory();
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
