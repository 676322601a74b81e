// Stand-in for the platform's JsonContext: JSON options (the typed form here always carries every type).
package com.torneno.type.json;

import com.torneno.suiteapi.type.TypeService;

public class JsonContext {
  public JsonContext(TypeService typeService) {
  }

  public JsonContext alwaysAddRecordTypeInformation() {
    return this;
  }

  public JsonContext useMapAsDefaultMapping() {
    return this;
  }
}
