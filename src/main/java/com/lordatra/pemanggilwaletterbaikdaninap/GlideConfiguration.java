package com.lordatra.pemanggilwaletterbaikdaninap;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder builder) {
    // Prefer ARGB_8888 decoding: four bytes per pixel, with full alpha.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
