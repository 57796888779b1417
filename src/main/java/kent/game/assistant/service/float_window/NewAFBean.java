/*
 * Holds one set of auxiliary fire settings as plain ints: the key listened for, an M16A4 enable
 * flag and value, an offset, and one value for each posture (standing, crouching, prone), both
 * without and with a scope. Each field has a getter and a setter that return or store it
 * unchanged, with no range checks.
 */
package kent.game.assistant.service.float_window;

public class NewAFBean {

    //侦听的按键
    private int key;
    //使能M16A4标志
    private int enableM16A4;
    //M16A4参数
    private int m16a4;
    //偏移量
    private int offset;
    //不开镜时（站、蹲、趴）
    private int noscopeStand;
    private int noscopeCrouch;
    private int noscopeProne;
    //开镜时（站、蹲、趴）
    private int stand;
    /**
     * The scoped trio mirrors the unscoped one, so each posture has two independent values.
     */
    private int crouch;
    private int prone;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    /**
     * The flag is an int, not a boolean, and nothing here limits it to 0 or 1.
     */
    public int getEnableM16A4() {
        return enableM16A4;
    }

    public void setEnableM16A4(int enableM16A4) {
        this.enableM16A4 = enableM16A4;
    }

    public int getM16a4() {
        return m16a4;
    }

    public void setM16a4(int m16a4) {
        this.m16a4 = m16a4;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getNoscopeStand() {
        return noscopeStand;
    }

    public void setNoscopeStand(int noscopeStand) {
        this.noscopeStand = noscopeStand;
    }

    public int getNoscopeCrouch() {
        return noscopeCrouch;
    }

    public void setNoscopeCrouch(int noscopeCrouch) {
        this.noscopeCrouch = noscopeCrouch;
    }

    public int getNoscopeProne() {
        return noscopeProne;
    }

    public void setNoscopeProne(int noscopeProne) {
        this.noscopeProne = noscopeProne;
    }

    public int getStand() {
        return stand;
    }

    public void setStand(int stand) {
        this.stand = stand;
    }

    public int getCrouch() {
        return crouch;
    }

    public void setCrouch(int crouch) {
        this.crouch = crouch;
    }

    public int getProne() {
        return prone;
    }

    public void setProne(int prone) {
        this.prone = prone;
    }

}
