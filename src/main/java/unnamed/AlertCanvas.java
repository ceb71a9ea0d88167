/*
 * Full-screen canvas that passes painting to SpeedAlert.paintScreen and key input to handleKey,
 * with false for a first press and true for a repeat.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import speedalert.SpeedAlert;

/**
 * 速度警报画布
 */
public final class AlertCanvas extends Canvas {
    private SpeedAlert alert;

    public AlertCanvas(SpeedAlert midlet) {
        this.alert = midlet;
        // Full-screen mode gives paintScreen the whole display.
        this.setFullScreenMode(true);
    }

    /**
     * 画布绘制
     */
    public final void paint(Graphics g) {
        this.alert.paintScreen(g);
    }

    /**
     * 按键按下时触发
     */
    public final void keyPressed(int keyCode) {
        this.alert.handleKey(keyCode, false);
    }

    /**
     * 按键重复时触发
     */
    public final void keyRepeated(int keyCode) {
        this.alert.handleKey(keyCode, true);
    }
}
