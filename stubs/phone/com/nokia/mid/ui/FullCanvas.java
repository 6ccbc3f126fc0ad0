// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a canvas that takes the whole screen.
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullCanvas extends FullCn {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
