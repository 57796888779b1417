/*
 * Adapts a list of Game objects for a list view: each row is inflated from the layout resource
 * passed to the constructor, and getView fills that row's image view and text view from the Game
 * at the same position.
 */
package kent.game.assistant.game;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kent.game.assistant.R;

public class GameAdapter extends ArrayAdapter {

    /**
     * Row layout id saved from the constructor because getView inflates it itself.
     */
    private int mResource;

    public GameAdapter(@NonNull Context context, int resource, @NonNull List objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // 获取当前项的Game实例
        Game game = (Game) getItem(position);
        // 为该项inflate一个布局，并为ImageView和TextView进行实例化
        View view = LayoutInflater.from(getContext()).inflate(mResource, null);
        // Both ids must exist in the row layout, otherwise findViewById returns null and the set
        // calls below fail.
        ImageView gameImage = view.findViewById(R.id.image_game);
        TextView gameName = view.findViewById(R.id.textView_Item);
        // 为ImageView和TextView设置要显示的图片和文字
        gameName.setText(game.getName());
        gameImage.setImageResource(game.getImage());
        return view; // 返回View实例
    }
}
