/*
 * Source-retained annotation naming the integer region codes, mainland China 0 and global 1.
 */
package com.taptap.sdk.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TapTapRegion {
  // 中国大陆区域
  int CN = 0;
  // 国际区域
  int GLOBAL = 1;
}
