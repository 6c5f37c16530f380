// Stand-in for the game's main render target: holds the rendered game view.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.NativeImage;

public class RenderTarget {

    private final NativeImage view;

    public RenderTarget(NativeImage view) {
        this.view = view;
    }

    /** The view's pixels, as a screenshot reads them back. */
    public NativeImage view() {
        return view;
    }
}
