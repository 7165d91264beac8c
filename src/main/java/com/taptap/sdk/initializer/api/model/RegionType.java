/*
 * Source-retained annotation giving the integer region codes: mainland China is 0, global is 1.
 */
package com.taptap.sdk.initializer.api.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RegionType {
  // 中国大陆区域
  int CN = 0;
  // 国际区域
  int GLOBAL = 1;
}
