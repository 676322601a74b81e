// Stand-in for the platform's ProcessModel: only its descriptor is used.
package com.torneno.suiteapi.process;

public class ProcessModel {
  public static class Descriptor {
    private final Long id;
    private final String uuid;

    public Descriptor(Long id, String uuid) {
      this.id = id;
      this.uuid = uuid;
    }

    public Long getId() {
      return id;
    }

    public String getUuid() {
      return uuid;
    }
  }
}
