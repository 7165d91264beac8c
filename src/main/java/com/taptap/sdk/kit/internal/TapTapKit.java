package com.taptap.sdk.kit.internal;

import android.content.Context;

/**
 * Holds the application context that the SDK's start hands in.
 */
public class TapTapKit {
  public static Context context;

  public static Context getContext() {
    return context;
  }
}
