/*
 * Frame layout that, when constructed, inflates the mouse layout resource into itself, so its
 * child views come only from that resource.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import kent.game.assistant.R;

public class MouseLayout extends FrameLayout {

    public MouseLayout(@NonNull Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.mouse_layout, this);
    }

}
