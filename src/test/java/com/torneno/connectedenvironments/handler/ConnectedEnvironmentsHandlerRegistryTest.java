package com.torneno.connectedenvironments.handler;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.torneno.connectedenvironments.ping.ConnectedEnvironmentsPingHandler;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;

class ConnectedEnvironmentsHandlerRegistryTest {

  @Test
  void refusesDuplicateAndIllegalPaths() {
    assertThrows(DuplicateNameException.class, () -> new ConnectedEnvironmentsHandlerRegistry(
        List.of(new ConnectedEnvironmentsPingHandler(), new ConnectedEnvironmentsPingHandler()), null));
    assertThrows(IllegalArgumentException.class, () -> new ConnectedEnvironmentsHandlerRegistry(
        List.of(new ConnectedEnvironmentsExceptionHandler() {
          @Override
          public String getBasePath() {
            return "a/b";
          }
        }), null));
  }

  @Test
  void unknownPathsGet404AndDisabledHandlers403() throws Exception {
    ConnectedEnvironmentsHandlerRegistry registry = new ConnectedEnvironmentsHandlerRegistry(
        List.of(new ConnectedEnvironmentsTestDisabledHandler()), null);
    assertSame(ConnectedEnvironmentsHandlerRegistry.DEFAULT_HANDLER, registry.findHandler("nothing"));
    assertSame(ConnectedEnvironmentsHandlerRegistry.DISABLED_HANDLER, registry.findHandler("disabled"));
  }
}
