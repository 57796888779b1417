/*
 * Declares how ADB mode is started and exited, with each call reporting to a Listener through
 * start, finish or timeout callbacks.
 */
package kent.game.assistant.service.action_interface;

/**
 * 设置ADB运行模式的接口
 */
public interface SetADBMode {

    /**
     * 开始设置
     */
    void startSetADBMode(Listener listener);

    /**
     * 退出
     */
    void exitADBMode(Listener listener);

    interface Listener {
        /**
         * 开始设置
         */
        void onStart();

        /**
         * 设置完成
         */
        void onFinish();

        /**
         * 超时
         */
        void onTimeOut();
    }

}
