package kent.game.assistant.service.float_window;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import kent.game.assistant.R;
import kent.game.assistant.service.ActionController;

/**
 * The key-setting layer: a full-screen ContinuteClickMappingView on which the continuous clicks of
 * the current key are placed and dragged, and a control panel, hidden at first, with the mouse
 * sensitivity.
 */
public class SettingLayout extends FrameLayout {

    /**
     * How long the saving dialog stays, in milliseconds.
     */
    private static final int SAVING_DIALOG_TIME = 1000;

    private ContinuteClickMappingView mMappingView;
    private View mControlPanel;
    private String mGame;
    private byte mKey;
    /**
     * The list being edited; the same object the view draws, so placing and dragging change it.
     */
    private List<WZRYBean.ClothingClick> mClickList;
    /**
     * The click picked by the last touch down, or null when that touch placed a click instead.
     */
    private WZRYBean.ClothingClick mDraggingClick;
    private boolean mAFChanged;
    private Handler mHandler = new Handler();

    public SettingLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.setting_layout, this);
        mMappingView = findViewById(R.id.continuteClickMappingView);
        mControlPanel = findViewById(R.id.controlPanel);

        // Same range as the service: 10 leaves the mouse movement unscaled.
        SeekBarView seekBarView = findViewById(R.id.seekBarMouseSensitivity);
        seekBarView.setTitle(context.getString(R.string.string_mouse_sensitivity));
        seekBarView.setMax(20);
        seekBarView.setProgress(10);
        seekBarView.setOnValueChangeListener(new SeekBarView.OnValueChangeListener() {
            @Override
            public void onValueChange(SeekBarView seekBarView, int newValue) {
                ActionController.getInstance().setMouseSensitivity(newValue);
            }
        });
    }

    /**
     * The name under which the clicks of game's key are stored (ContinuteClickMappingView.save);
     * AccessoryService reads the same name to tap them.
     */
    public static String getClicksName(String game, byte key) {
        return game + "_clicks_" + (key & 0xFF);
    }

    /**
     * The clicks stored for game's key, or null when none are.
     */
    public static List<WZRYBean.ClothingClick> loadClicks(Context context, String game, byte key) {
        String json = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE)
                .getString(getClicksName(game, key), null);
        return new Gson().fromJson(json, new TypeToken<ArrayList<WZRYBean.ClothingClick>>() {}.getType());
    }

    public void setGame(String game) {
        mGame = game;
    }

    /**
     * Shows the saving dialog for a while when the clicks or the auxiliary fire changed.
     */
    public void save() {
        boolean changed = mMappingView.save(getClicksName(mGame, mKey));
        if (mAFChanged) {
            mAFChanged = false;
            changed = true;
            ActionController.getInstance().initializeAutoAuxiliaryFire();
        }
        if (changed) {
            FloatWindowManager.showSavingDialog(getContext());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FloatWindowManager.hideSavingDialog();
                }
            }, SAVING_DIALOG_TIME);
        }
    }

    public void onSettingLayoutShow() {
        load();
    }

    /**
     * Saves the clicks of the key being edited before the view turns to the new key's.
     */
    public void setKey(byte key) {
        save();
        mKey = key;
        load();
    }

    public void showControlPanel() {
        mControlPanel.setVisibility(VISIBLE);
    }

    public void hideControlPanel() {
        mControlPanel.setVisibility(GONE);
    }

    public void indicateAFChange() {
        mAFChanged = true;
    }

    /**
     * A touch on a placed click drags it; a touch elsewhere puts the selected click there and
     * selects the next click not yet placed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDraggingClick = mMappingView.findClick(x, y);
                if (mDraggingClick != null) {
                    mMappingView.setClick(mDraggingClick, true);
                } else {
                    mMappingView.moveClick(x, y);
                    for (WZRYBean.ClothingClick click : mClickList) {
                        if (click.x == 0 && click.y == 0) {
                            mMappingView.setClick(click, false);
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDraggingClick != null) {
                    mMappingView.moveClick(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                mMappingView.stopDragging();
                break;
        }
        return true;
    }

    /**
     * Loads the current key's clicks into the view with the first one selected; a key without
     * stored clicks gets one unplaced (0, 0) click for each of the view's seven images.
     */
    private void load() {
        mClickList = loadClicks(getContext(), mGame, mKey);
        if (mClickList == null) {
            mClickList = new ArrayList<>();
            for (int i = 0; i < ContinuteClickMappingView.RESID_CLOTHING_BACKGROUND_NORMAL.length; i++) {
                mClickList.add(new WZRYBean.ClothingClick());
            }
        }
        mMappingView.load(mClickList, mKey, true, 0);
    }
}
