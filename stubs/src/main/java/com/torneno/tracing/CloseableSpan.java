// Stand-in for the platform's CloseableSpan: a tracing span ended by close().
package com.torneno.tracing;

public interface CloseableSpan extends AutoCloseable {
  @Override
  void close();
}
