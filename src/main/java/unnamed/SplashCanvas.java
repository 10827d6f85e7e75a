/*
 * Full-screen splash that paints a centred logo with a caption. Once start launches its thread, it
 * waits up to three seconds on its own monitor, then calls Pica.showMainScreen. A key or pointer
 * press notifies that monitor to end the wait early.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import pica.Pica;

/* 启动画面，显示Logo */

public final class SplashCanvas extends Canvas implements Runnable {

    public Thread worker;

    public int width;

    public int height;

    public SplashCanvas() {
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
    }

    public final void run() {
        try {
            synchronized (this) {
                this.wait(3000L);
            }
        } catch (InterruptedException e) {
        }
        Pica.showMainScreen();
    }

    public final void start() {
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.width, this.height);
        // Shift binds after subtraction, so x is (width - logo width) / 2: a 240-pixel screen and
        // a 100-pixel logo give 70. The caption sits 15 pixels below the logo.
        g.drawImage(Pica.msnLogo, this.width - Pica.msnLogo.getWidth() >> 1, this.height - Pica.msnLogo.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0, 0, 0);
        g.drawString(Pica.strings[165], this.width / 2 - Pica.font.stringWidth(Pica.strings[165]) / 2, this.height / 2 + Pica.msnLogo.getHeight() / 2 + 15, Graphics.LEFT | Graphics.TOP);
    }

    public final void keyPressed(int key) {
        synchronized (this) {
            notify();
        }
    }

    public final void pointerPressed(int x, int y) {
        synchronized (this) {
            this.notify();
        }
    }
}
