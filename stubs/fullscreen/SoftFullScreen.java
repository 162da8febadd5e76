// Stand-in for the fullscreen library's soft full screen: like FullScreen, over the bounds of all
// screens together (for several monitors).
package fullscreen;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import processing.core.PApplet;

public class SoftFullScreen extends FullScreen {

  public SoftFullScreen(PApplet sketch) {
    super(sketch);
  }

  Rectangle screen() {
    Rectangle all = new Rectangle();
    for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
      all = all.union(device.getDefaultConfiguration().getBounds());
    }
    return all;
  }
}
