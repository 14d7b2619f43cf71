package eu.evverix.remotecontrol.ehc602.web.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access tokens handed out at login, kept in memory only: they are lost on restart and stay valid
 * until removed at logout. A user may hold several tokens at once.
 */
public class Token {

	/// token -> user name, shared by all servlets
	private static final Map<String, String> m_tokens = new ConcurrentHashMap<String, String>();

	/**
	 * The token is a random UUID, so it never contains the quotes that delimit it in the
	 * Authorization header.
	 */
	public String generate(String user) {
		String token = UUID.randomUUID().toString();
		m_tokens.put(token, user);
		return token;
	}

	/**
	 * A null token, as given by a request without Authorization header, is never valid.
	 */
	public static boolean check(String token) {
		return (token != null && m_tokens.containsKey(token));
	}

	/**
	 * Returns null for a null or unknown token.
	 */
	public static String getUser(String token) {
		if (token == null) {
			return null;
		}
		return m_tokens.get(token);
	}

	/**
	 * Logout can be repeated safely. A null or unknown token does nothing, and the user's other
	 * tokens stay valid.
	 */
	public static void remove(String token) {
		// ConcurrentHashMap throws on a null key, so null must be kept away from remove, as in
		// check and getUser.
		if (token != null) {
			m_tokens.remove(token);
		}
	}
}
