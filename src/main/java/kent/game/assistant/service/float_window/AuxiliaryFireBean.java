/*
 * Holds one key, interval and offset byte; size counts them, three.
 */
package kent.game.assistant.service.float_window;

/**
 * 参数为key、间隔、偏移
 */
public class AuxiliaryFireBean {

    // 每组参数所占的字节数量
    public static byte size = 3;

    public byte key;
    public byte interval;
    public byte offset;

}
