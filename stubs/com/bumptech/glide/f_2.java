/*
 * Stand-in for a Glide class known here only by its short name: the options a module sets on the
 * GlideBuilder. The module interface com.bumptech.glide.d.a hands them on to Glide's builder.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** The decode format; null leaves Glide's default. */
    public DecodeFormat g;
}
