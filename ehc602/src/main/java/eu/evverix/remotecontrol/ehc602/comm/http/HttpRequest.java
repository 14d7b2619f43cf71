/*
 * Sends one HTTP POST with a caller-given content type and body, then keeps the status code and
 * the response body in fields for the getters to read. Each call overwrites the code, but the body
 * is only set when the status is 200, so read getResponse together with getResponseCode.
 */
package eu.evverix.remotecontrol.ehc602.comm.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

    private int m_respCode;
    private String m_response;

    /**
     * A malformed url makes the URL constructor throw MalformedURLException, which is an
     * IOException. urlParameters is written with writeBytes, which keeps only the low byte of each
     * char.
     */
    public void sendPost( String httpContentType, String url, String urlParameters ) throws IOException {

        URL urlObj = new URL( url );
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

        conn.setRequestMethod( "POST" );

        // add request header
        conn.setRequestProperty( "Content-Type", httpContentType );

        conn.setRequestProperty( "Connection", "Keep-Alive" );
        conn.setRequestProperty( "Keep-Alive", "timeout=60, max=100" );

        // Must be set before getOutputStream, or that call throws ProtocolException.
        conn.setDoOutput( true );

        try {

            // Send Request
            try ( DataOutputStream writer = new DataOutputStream( conn.getOutputStream() ) ){
                writer.writeBytes( urlParameters );
                writer.flush();

                // Get the response code for the HTTP Method (POST).
                m_respCode = conn.getResponseCode();

                if (m_respCode == HttpURLConnection.HTTP_OK) {
                    // Read Response from the server
                    try ( BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())) ) {

                        StringBuffer sb = new StringBuffer();
                        // readLine strips line terminators, so the stored body has its lines
                        // joined with no separator: "a\nb" becomes "ab".
                        for ( String line; (line = in.readLine()) != null; ) {
                            sb.append( line );
                        }

                        m_response = sb.toString();
                    }
                }
            }
        }
        finally {
            // Runs even when writing or reading throws, and the exception still reaches the
            // caller.
            conn.disconnect();
        }
    }


    public int getResponseCode() {
        return m_respCode;
    }

    public String getResponse() {
        return m_response;
    }
}
