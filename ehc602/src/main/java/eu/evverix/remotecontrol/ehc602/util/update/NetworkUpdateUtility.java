package eu.evverix.remotecontrol.ehc602.util.update;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

/**
 * Downloads update files (http, https or ftp URL), through the proxy of update.conf when enabled
 */
public class NetworkUpdateUtility {

	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 60000;

	/**
	 * Copies the URL content to destPath, replacing any existing file. Errors are logged, not
	 * thrown: returns false on failure, and a partly written file is deleted.
	 */
	public static boolean download(ConfigProxy proxy, String url, String destPath) {
		File destFile = new File(destPath);
		try {
			URLConnection conn = openConnection(proxy, new URL(url));
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);

			// an http error page must not be stored as the file
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				int code = httpConn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					Logger.log("Download of " + url + " failed, HTTP response " + code, 3);
					httpConn.disconnect();
					return false;
				}
			}

			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (Exception e) {
			Logger.log("Download of " + url + " failed", 3);
			Logger.logException(e);
			destFile.delete();
			return false;
		}
	}

	/**
	 * Without an enabled proxy the connection is direct. With one, the proxy is an HTTP proxy
	 * (ftp URLs go through it too) and credentials, when enabled, are sent as a Basic
	 * Proxy-Authorization header, and given again when the proxy asks for them.
	 */
	private static URLConnection openConnection(ConfigProxy proxy, URL url) throws IOException {
		if (proxy == null || !proxy.getProxyEnabled()) {
			return url.openConnection(Proxy.NO_PROXY);
		}

		int port = Integer.parseInt(proxy.getProxyPort().trim());
		Proxy httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getProxyHost(), port));
		URLConnection conn = url.openConnection(httpProxy);

		String user = proxy.getProxyUsername();
		if (proxy.getAuthEnabled() && user != null && !user.isEmpty()) {
			String credentials = user + ":" + proxy.getProxyPassword();
			conn.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			// the CONNECT of an https tunnel carries none of the headers above: the proxy's
			// challenge to it is answered with the same credentials
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setAuthenticator(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, proxy.getProxyPassword().toCharArray()) : null;
					}
				});
			}
		}
		return conn;
	}
}
