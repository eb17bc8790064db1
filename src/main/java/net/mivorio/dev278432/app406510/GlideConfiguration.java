package net.mivorio.dev278432.app406510;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Asks Glide to decode images as ARGB_8888, keeping alpha and full color.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
