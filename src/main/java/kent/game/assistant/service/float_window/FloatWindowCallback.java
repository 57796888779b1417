package kent.game.assistant.service.float_window;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Operations on the float window. FloatWindowService implements this and registers itself with
 * ActionController. In that service, some calls run directly, some are posted to its handler, and
 * guideUser does nothing.
 */
public interface FloatWindowCallback {

    /**
     * 隐藏悬浮窗
     */
    void hide();

    /**
     * 显示悬浮窗
     */
    void show();

    /**
     * 显示悬浮窗并设置屏幕鼠标中心坐标
     *
     * @param x 屏幕坐标x
     * @param y 屏幕坐标y
     */
    void show(int x, int y);

    /**
     * 移动悬浮窗的位置
     *
     * @param x x 屏幕坐标x
     * @param y y 屏幕坐标y
     */
    void setPosition(int x, int y);

    /**
     * 设置悬浮窗类型
     *
     * @param style 悬浮窗类型
     */
    void setLayout(int style);

    /**
     * 设置钥码
     *
     * @param key 钥码
     */
    void setKey(byte key);

    /**
     * 设置游戏
     *
     * @param game 游戏名
     */
    void setGame(String game);

    /**
     * 显示控制版
     */
    void showControlPanel();

    /**
     * 隐藏控制版
     */
    void hideControlPanel();

    /**
     * 显示枪口准心
     *
     * @param position 位置
     * @param gunID    枪号，0或1
     * @param key      键码
     */
    void showGunIndicate(Point position, int gunID, int key);

    /**
     * 隐藏枪口准心
     */
    void hideGunIndicate();

    /**
     * 设置辅助射击显示
     *
     * @param display 是否显示
     */
    void setAuxiliaryFireDisplay(boolean display);

    /**
     * 显示颜色变换镜像
     */
    void showColorInversionImage(Bitmap bitmap);

    /**
     * 显示辅助射击调整值
     *
     * @param value 调整值
     */
    void showAFAdjustValue(String value);

    /**
     * 引导用户
     */
    void guideUser(int click);

}
