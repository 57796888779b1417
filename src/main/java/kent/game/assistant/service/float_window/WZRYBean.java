/*
 * Plain data holders for a configuration: a keymap number and lists of skill and clothing entries.
 * Each entry has a key byte and an ordered list of screen points, and each point has x, y and a
 * byte interval.
 */
package kent.game.assistant.service.float_window;

import java.util.ArrayList;

public class WZRYBean {
    public static class WZRYConfig {
        public int keymap = 0;
        public ArrayList<Skill> skills = new ArrayList<>();
        public ArrayList<Clothing> clothes = new ArrayList<>();
    }

    public static class Skill {
        public byte key;
        public ArrayList<SkillClick> skill = new ArrayList<>();
    }

    public static class SkillClick {
        public int x;
        public int y;
        public byte interval;
        public byte key;
    }

    public static class ClothingClick {
        public int x;
        public int y;
        public byte interval;
        /**
         * Marked transient, so Java serialization and serializers that honor the modifier leave it
         * out.
         */
        public transient boolean dragging;
    }

    public static class Clothing {
        public byte key;
        public ArrayList<ClothingClick> clothing = new ArrayList<>();
    }


}
