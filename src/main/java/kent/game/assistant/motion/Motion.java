/*
 * Captures one touch event for the send queue: the down time, the action code and a copied list of
 * pointer positions, stamped with the uptime clock at construction so MotionSender.updateMotion
 * can compare the ages of queued events.
 */
package kent.game.assistant.motion;

import android.graphics.Point;
import android.os.SystemClock;

import java.util.ArrayList;

public class Motion {
    private final int MAX_POINTER_COUNT = 4;
    public Point points[] = new Point[MAX_POINTER_COUNT];
    public long eventTime;
    public long downTime;
    public int action;
    public ArrayList<MotionPoint> motionPoints;

    public static class MotionPoint {
        public MotionPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
        /**
         * Copy constructor used by Motion so a queued event keeps its own points even if the
         * caller later edits the originals; the int constructor leaves index at 0.
         */
        public MotionPoint(MotionPoint point) {
            index = point.index;
            x = point.x;
            y = point.y;
        }

        public byte index;
        public int x;
        public int y;

        public void set(Point point) {
            x = point.x;
            y = point.y;
        }

        public String toString() {
            return "MotionPoint(" + index + ": " + x + ", " + y + ")";
        }
    }

    public Motion(long downTime, int action, ArrayList<MotionPoint> motionPoints) {
        eventTime = SystemClock.uptimeMillis();
        this.downTime = downTime;
        this.action = action;
        this.motionPoints = new ArrayList<>();
        for (int i = 0; i < motionPoints.size(); i++) {
            this.motionPoints.add(new MotionPoint(motionPoints.get(i)));
        }
    }
}
