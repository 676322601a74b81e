// Stand-in for the platform's SafeTracer: tracing is not collected here, so spans record nothing.
package com.torneno.tracing;

public class SafeTracer {
  public CloseableSpan createDebugCloseableSpan(String title) {
    return () -> {};
  }
}
