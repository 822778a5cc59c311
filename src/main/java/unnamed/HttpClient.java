/*
 * Performs HTTP calls on the calling thread. request builds a full URL from host and path and
 * passes it to fetch. fetch opens the connection, sends the headers and optional body, and returns
 * the whole reply body or throws.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Blocking HTTP requests.
 */
public final class HttpClient {

    /** The path of a server request, with the client version. */
    public static String buildUrl(String path) {
        // Appends the app's MIDlet-Version property, or "1" when the property is unset.
        return path + "?v=" + MORANGE.instance.getProperty("MIDlet-Version", "1");
    }

    /** The reply body; an answer other than 200 throws. */
    public Object request(String host, String path, String method, Hashtable headers, byte[] body, Object listener) throws IOException {
        return fetch((host.startsWith("http") ? host : "http://" + host) + path, method, headers, body);
    }

    static byte[] fetch(String url, String method, Hashtable headers, byte[] body) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            c.setRequestMethod(method == null ? HttpConnection.GET : method);
            // Null headers iterate an empty table, so no header is set.
            for (Enumeration e = headers == null ? new Hashtable().keys() : headers.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                c.setRequestProperty(name, (String) headers.get(name));
            }
            if (body != null) {
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            // Any status but 200, redirects included, ends in an IOException.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            InputStream in = c.openInputStream();
            try {
                return IoUtil.readBytes(in);
            } finally {
                in.close();
            }
        } finally {
            // The connection closes on every path, after the input stream.
            c.close();
        }
    }
}
