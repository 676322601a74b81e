// Stand-in for the platform's Function: an expression function the engine evaluates.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public abstract class Function implements Serializable {
  private static final long serialVersionUID = 1L;

  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context)
      throws ScriptException;

  protected void check(Value[] args, int min, int max) {
    ParameterCountException.check(args, min, max);
  }

  /** Names for the arguments; unused here, since the stand-in engine passes them by position. */
  protected void setKeywords(String[] keywords) {
  }

  /** Null unless a function declares what resource bounds it. */
  public ResourceBoundCategory getResourceBoundCategory() {
    return null;
  }
}
