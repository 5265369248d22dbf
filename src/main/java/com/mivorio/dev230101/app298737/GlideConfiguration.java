package com.mivorio.dev230101.app298737;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration to use ARGB_8888 by default
 */
public class GlideConfiguration implements a
{
	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 uses four bytes per pixel and gives full colour depth.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
