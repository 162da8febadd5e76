// Stand-in for the fullscreen library: enter() makes the sketch's window fill its screen,
// undecorated, with the sketch centred on black; leave() puts the window back.
package fullscreen;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;

import processing.core.PApplet;

public class FullScreen {

  PApplet sketch;
  Rectangle windowBounds;

  public FullScreen(PApplet sketch) {
    this.sketch = sketch;
  }

  // The bounds to fill: the screen the window is on.
  Rectangle screen() {
    return sketch.frame.getGraphicsConfiguration().getBounds();
  }

  public void enter() {
    Frame frame = sketch.frame;
    if (windowBounds == null) windowBounds = frame.getBounds();
    Rectangle r = screen();
    frame.dispose();
    frame.setUndecorated(true);
    sketch.getParent().setBackground(Color.black);
    frame.setBounds(r);
    frame.setVisible(true);
    sketch.setLocation((r.width - sketch.width) / 2, (r.height - sketch.height) / 2);
    sketch.requestFocus();
  }

  public void leave() {
    if (windowBounds == null) return;
    Frame frame = sketch.frame;
    frame.dispose();
    frame.setUndecorated(false);
    frame.setBounds(windowBounds);
    frame.setVisible(true);
    sketch.setLocation(0, 0);
    sketch.requestFocus();
    windowBounds = null;
  }
}
