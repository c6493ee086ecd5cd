// Stand-in for Glide's bitmap decode format, as the shrunk build uses it.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
