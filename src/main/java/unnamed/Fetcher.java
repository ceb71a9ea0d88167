/*
 * Abstracts one fetch that yields a Response or fails with I/O or interruption.
 */
package unnamed;

import java.io.IOException;

public interface Fetcher {
  public Response fetch() throws IOException, InterruptedException;
}
