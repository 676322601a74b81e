// Stand-in for the platform's ConnectedSystemsHttpSpringConfig: supplies the HttpRequestFactory bean.
package com.torneno.connectedsystems.http;

import com.torneno.connectedsystems.http.execution.HttpRequestFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemsHttpSpringConfig {

  @Bean
  public HttpRequestFactory httpRequestFactory() {
    return new HttpRequestFactory();
  }
}
