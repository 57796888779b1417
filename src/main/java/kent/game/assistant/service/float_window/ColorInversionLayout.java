/*
 * Frame layout that, when constructed, inflates the colour inversion layout resource into itself,
 * so its child views come only from that resource.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import kent.game.assistant.R;

public class ColorInversionLayout extends FrameLayout {

    public ColorInversionLayout(@NonNull Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.color_inversion_layout, this);
    }

}
