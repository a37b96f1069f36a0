/*
 * Steps a frame position back and forth between minimum and maximum, one step each time
 * accumulated deltaTime exceeds 16000, and draws that frame. The FrameSet is a static field, so
 * the last instance constructed sets it for all instances.
 */
import javax.microedition.lcdui.Graphics;

public final class PingPong {

    int position;
    boolean rising;
    static FrameSet frameSet;
    int tick, minimum, maximum;

    public PingPong(int minimum, int maximum, int position, int end, FrameSet frameSet) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.position = position;
        PingPong.frameSet = frameSet;
        tick = 0;
    }

    public final void draw(Graphics g, int x, int y) {
        frameSet.drawFrame(g, position, x, y);
    }

    public final void update(int deltaTime) {
        tick += deltaTime;
        if (tick > 16000) {
            tick = 0;
            position = rising ? --position : ++position;
        }
        if (position >= maximum) {
            rising = true;
        }
        if (position <= minimum) {
            rising = false;
        }
    }
}
