package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UrlUtils {
	static {
		new UrlUtils();
	}

	private UrlUtils() {
	}

	/**
	 * Returns the connection only for HTTP 200. Any other status or an IOException closes it and
	 * gives null. Synchronized, so only one caller opens a connection at a time.
	 */
	public static synchronized HttpConnection openConnection(String url) {
		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
			int response = connection.getResponseCode();
			if (response != HttpConnection.HTTP_OK) {
				connection.close();
				return null;
			}
			return connection;
		} catch (IOException exception) {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
			return null;
		}
	}

	public static String resolveUrl(String url) {
		if (url == null || url.length() == 0) {
			return url;
		}
		if (url.startsWith("file:///")) {
			return url;
		}
		int index;
		if ((index = url.indexOf("/../")) != -1) {
			StringBuffer buffer;
			// From after the slash before "/../" through "/../"; a first segment goes from the start.
			(buffer = new StringBuffer(url)).delete(url.lastIndexOf('/', index - 1) + 1, index + 4);
			url = buffer.toString();
		}
		if (url.startsWith("http://")) {
			return url;
		}
		String base = stripQuery(SessionInfo.getInstance().getUrl());
		String result;
		if (url.charAt(0) == '/') {
			result = new StringBuffer().append(getOrigin(base)).append(url).toString();
		} else {
			result = new StringBuffer().append(getBasePath(base)).append(url).toString();
		}
		StringBuffer buffer;
		if ((index = result.indexOf("/../")) != -1) {
			(buffer = new StringBuffer(result)).delete(result.lastIndexOf('/', index - 1), index + 3);
			result = buffer.toString();
		}
		return result;
	}

	private static String getOrigin(String url) {
		//If the checked index is below this index it can not be a correct
		//url
		int minimumIndex = 8;
		int urlPos = url.indexOf('/', minimumIndex);
		if (urlPos < 0) {
			return url;
		}
		return url.substring(0, urlPos);
	}

	private static String getBasePath(String url) {
		if (url == null) {
			return null;
		}
		int endIndex;
		//If the checked index is below this index it can not be a correct
		//url
		int minimumIndex = 8;
		if ((endIndex = url.lastIndexOf('/') + 1) >= 0 && endIndex < minimumIndex) {
			return new StringBuffer().append(getOrigin(url)).append('/').toString();
		}
		return url.substring(0, endIndex);
	}

	private static String stripQuery(String url) {
		// The minimum number of characters a url must be in order to have a query part
		int minimumIndex = 8;
		int index;
		// The query is removed only when the '?' is beyond index 8.
		if ((index = url.indexOf('?')) > minimumIndex) {
			return url.substring(0, index);
		}
		return url;
	}
	
	public final static String encodeSpaces(String string) {

		final String space = "%20";
		int spaceIndex = string.indexOf(' ');
		StringBuffer buffer = null;
		int diff = 0;

		if (spaceIndex >= 0)
			buffer = new StringBuffer(string);

		// spaceIndex is the position in the buffer, spaceIndex + diff the position in the original string
		while ((spaceIndex + diff) >= 0) {
			buffer.deleteCharAt(spaceIndex);
			buffer.insert(spaceIndex, space);
			// Each replacement lengthens the buffer by 2, so diff falls by 2. "a b c" finds spaces
			// at buffer positions 1 and then 5, giving "a%20b%20c". With no space, -1 + 0 skips
			// the loop.
			diff += 1 - space.length();
			int addInd = spaceIndex + diff + space.length();
			spaceIndex = string.indexOf(' ', addInd) - diff;
		}

		if (buffer != null)
			string = buffer.toString();
		
		return string;
	}

}
