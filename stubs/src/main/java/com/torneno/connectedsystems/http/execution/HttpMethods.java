// Stand-in for the platform's HttpMethods: the HTTP methods by name.
package com.torneno.connectedsystems.http.execution;

public enum HttpMethods {
  POST
}
