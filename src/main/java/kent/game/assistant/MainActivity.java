package kent.game.assistant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kent.game.assistant.game.Game;
import kent.game.assistant.game.GameAdapter;
import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.accessory.AccessoryService;

/**
 * The game list; a tap starts the game. Goes back to WelcomeActivity when the accessory closes.
 */
public class MainActivity extends Activity {

    private Handler mHandler = new AccessoryHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String[] names = getResources().getStringArray(R.array.array_game_name);
        String[] packages = getResources().getStringArray(R.array.array_game_package);
        TypedArray images = getResources().obtainTypedArray(R.array.array_game_image);
        final List<Game> games = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            games.add(new Game(names[i], images.getResourceId(i, 0), packages[i]));
        }
        images.recycle();

        ListView listView = findViewById(R.id.listView_game);
        listView.setAdapter(new GameAdapter(this, R.layout.game_item, games));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActionController.getInstance().startGame(games.get(position).getPackageName());
            }
        });

        ActionController.getInstance().startService(this, mHandler);
    }

    @Override
    protected void onDestroy() {
        ActionController.getInstance().stopService(this);
        super.onDestroy();
    }

    private class AccessoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AccessoryService.MSG_ACCESSORY_CLOSED) {
                startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
                finish();
            }
        }
    }
}
