// Stand-in for the platform's ProcessModel: only its descriptor is used.
package com.torneno.suiteapi.process;

public class ProcessModel {
  public static class Descriptor {
    private final String uuid;

    public Descriptor(String uuid) {
      this.uuid = uuid;
    }

    public String getUuid() {
      return uuid;
    }
  }
}
