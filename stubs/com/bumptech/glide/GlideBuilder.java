// Stand-in for Glide's builder as the shrunk build names it; only the decode format field is used.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
