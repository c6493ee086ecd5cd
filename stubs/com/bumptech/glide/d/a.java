// Stand-in for Glide's module interface under its obfuscated name, which no registry serves.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
