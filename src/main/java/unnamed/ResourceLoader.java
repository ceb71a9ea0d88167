/*
 * Fetches a page from a local resource, a tunnel or an HTTP connection and streams it as UTF-8
 * into HtmlParser2, which builds the page into the PageLayout listener. load runs synchronously on
 * the calling thread, and cancel may come from another thread; both share the cancelled flag and
 * the parser under the object lock. Connection and parse failures become text items in the page.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public final class ResourceLoader {
	private String url = null;
	private PageLayout listener = null;
	private boolean cancelled = false;
	private CountingReader reader = null;
	private HtmlParser2 parser = null;
    
    public ResourceLoader(String url, PageLayout listener) {
    	this.url = UrlUtils.encodeSpaces(url);
    	this.listener = listener;
    }

    public final void load() {
    	if (url != null) {
    		HttpConnection connection = null;
        	InputStream instream = null;
    		try {
    			if (url.startsWith("file:///")) {
    				instream = this.getClass().getResourceAsStream(url.substring(7));
    			}
    			else {
                    if (BrowserEngine.isTunneling()) {
                        connection = BrowserEngine.getTunnel().fetch().connection;
                        
                    } else {
                        connection = UrlUtils.openConnection(url);
    				}
    				if (connection!=null && !cancelled) {

    					instream = connection.openDataInputStream();                    	

    				}
    			}
    			if (instream!=null && !cancelled) {
    				reader = new CountingReader(instream,"UTF-8");
    			}
    		}	
    		catch (IOException ex) {    
    		    listener.addChild(new TextItem2(listener,"Exception while establishing the connetion "+ex.toString()));
    		} catch (InterruptedException e) {
    			listener.addChild(new TextItem2(listener,"Probably activation required "+e.toString()));
            }
        	try {
    			if (reader!=null && !cancelled) {
    				// A cancel while the parser is made stops it here; cancel holds the same lock.
    				synchronized (this) {
    					parser = new HtmlParser2(reader, listener);
    					if (cancelled) {
    						parser.stop();
    					}
    				}
    				parser.parse();
    				reader.close();
    				reader = null;
    			}
    		}
    		catch (IOException e) {
    			listener.addChild(new TextItem2(listener,"Exception while parsing "+e.toString()));
    		}
    		finally { 
    			try{
    				if (reader!=null) {
    					reader.close();
    				}
    			}
    			catch (IOException e) {}
    			try {
    				if (instream!=null) {
    					instream.close();
    				}
    			}
    			catch (IOException e) {}
    			try {
    				if (connection!=null) {
    					connection.close();
    				}
    			}
    			catch (IOException e) {}
    		}
            // The loader stays marked cancelled after a load, so calling load again builds no new
            // reader or parser.
            cancelled = true;
    	}
    }
    
    /**
     * Gives -1 before a reader exists and again after a successful parse releases it.
     */
    public final long getLength() {
    	if (reader != null) {
    		return reader.charCount;
    	}
    	return -1;
    }
    
    public final synchronized void cancel() {
    	cancelled = true;
    	if (parser != null) {
    		parser.stop();
    	}
    }
}
