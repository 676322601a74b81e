// Stand-in for the platform's SecurityContext: the caller's identity as the expression engine hands it on.
package com.torneno.security.auth;

public interface SecurityContext {
}
