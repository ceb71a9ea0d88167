package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * What a Fetcher returns: the connection opened for a URL.
 */
public final class Response {

	public String url;
	public HttpConnection connection;

	public Response(String url) {
		this.url = url;
	}
}
