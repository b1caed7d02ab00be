/*
 * Declares a sink fed by chunks or streams, plus flush, readiness, completion and request calls.
 */
package unnamed;

import java.io.InputStream;

public interface ByteSink {
   void write(Chunk chunk);

   void flush();

   boolean isReady();

   void writeStream(InputStream stream);

   void complete();

   void request(int count);
}
