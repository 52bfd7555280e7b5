package com.zenbevio.util;

import android.content.Context;

/**
 * Holds only a static no-op, so calling prepare changes no state.
 */
public class ContextHelper {

  /**
   * Intentionally does nothing.
   *
   * @param paramContext context passed by the caller, not used
   */
  public static void prepare(Context paramContext) {
  }
}
