package kent.game.assistant.service.accessory;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * 连接回调接口
 */
public interface AccessoryCallback {

    void registerHandler(Handler handler);

    /**
     * 打开无线枪
     */
    void openAccessory();

    /**
     * 关闭无线枪
     */
    void closeAccessory(boolean disconnectToServer);

    /**
     * 写入数据
     *
     * @param data 数据
     */
    boolean write(byte[] data);

    /**
     * 启动游戏，初始化手枪
     * @param packageName 游戏包名
     */
    void startGame(String packageName);

    /**
     * 停止游戏
     */
    void stopGame();

    /**
     * 当前无线枪是否可用
     * @return true 可用
     */
    boolean accessoryActive();

    /**
     * 更新选中的无线枪图片
     * @param gunBitmap 无线枪图片
     */
    void updateSelectedGun(Bitmap gunBitmap);

    /**
     * 恢复
     * @param performAction 是否执行按键
     */
    void resumeGameMode(boolean performAction);

    void updateFirmware();

    void initializeAutoAuxiliaryFire();

    void setMouseSensitivity(int sensitive);

    boolean isLandscape();

    void tryConnect();

    /**
     * 更新无线枪驱动失败后，通知可以进行重试
     */
    void removeErrorTips();
    /**
     * 获取芯片ID
     */
    String getChipID();
}
