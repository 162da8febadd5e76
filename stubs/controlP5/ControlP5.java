// Replacement for the controlP5 GUI library, drawn with Processing: only the members GMS.java
// calls. It draws every control after the sketch's draw(), takes the mouse, and alt+h hides and
// shows all controls.
package controlP5;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {

  PApplet papplet;
  ArrayList<Controller> controllers = new ArrayList<Controller>();
  Controller active;
  boolean visible = true;
  int colorActive = 0xffff6b6b, colorBackground = 0xff151833, colorForeground = 0xff6fa0ce;

  public ControlP5(PApplet papplet) {
    this.papplet = papplet;
    papplet.registerMethod("draw", this);
    papplet.registerMethod("mouseEvent", this);
    papplet.registerMethod("keyEvent", this);
  }

  public void setColorActive(int c) {
    colorActive = c;
  }

  public void setColorBackground(int c) {
    colorBackground = c;
  }

  public void setColorForeground(int c) {
    colorForeground = c;
  }

  <C extends Controller> C add(C c) {
    c.cp5 = this;
    controllers.add(c);
    return c;
  }

  public Controller addSlider(String name, float min, float max, float value, int x, int y, int w, int h) {
    return add(new Controller(Controller.SLIDER, name, min, max, value, x, y, w, h));
  }

  public Controller addNumberbox(String name, float value, int x, int y, int w, int h) {
    return add(new Controller(Controller.NUMBERBOX, name, -Float.MAX_VALUE, Float.MAX_VALUE, value, x, y, w, h));
  }

  public Controller addButton(String name, float value, int x, int y, int w, int h) {
    return add(new Controller(Controller.BUTTON, name, value, value, value, x, y, w, h));
  }

  public Textlabel addTextlabel(String name, String text, int x, int y) {
    return add(new Textlabel(name, text, x, y));
  }

  public Radio addRadio(String name, int x, int y) {
    return addRadio(name, x, y, 10, 10, 2);
  }

  public Radio addRadio(String name, int x, int y, int itemWidth, int itemHeight, int itemSpacing) {
    return add(new Radio(name, x, y, itemWidth, itemHeight, itemSpacing));
  }

  public ScrollList addScrollList(String name, int x, int y, int w, int h) {
    return add(new ScrollList(name, x, y, w, h));
  }

  public Controller controller(String name) {
    for (Controller c : controllers) {
      if (c.name.equals(name)) return c;
    }
    return null;
  }

  // Called by the sketch after its draw().
  public void draw() {
    if (!visible) return;
    papplet.pushStyle();
    // Sets the sketch's own font at size 8 for every control's text, unlike controlP5, which draws
    // its controllers' labels and values in its own built-in bitmap font by default.
    papplet.textSize(8);
    papplet.textAlign(PApplet.LEFT, PApplet.TOP);
    for (Controller c : controllers) c.draw(papplet);
    papplet.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (!visible) return;
    if (e.getAction() == MouseEvent.PRESS) {
      // The control drawn last is on top.
      for (int i = controllers.size() - 1; i >= 0 && active == null; i--) {
        if (controllers.get(i).inside(e.getX(), e.getY())) active = controllers.get(i);
      }
      if (active != null) active.press(e.getX(), e.getY());
    } else if (e.getAction() == MouseEvent.DRAG && active != null) {
      active.drag(e.getX(), e.getY());
    } else if (e.getAction() == MouseEvent.RELEASE) {
      active = null;
    }
  }

  public void keyEvent(KeyEvent e) {
    // alt+h (key code 72) hides and shows all controls.
    if (e.getAction() == KeyEvent.PRESS && e.isAltDown() && e.getKeyCode() == 72) visible = !visible;
  }

  // Calls the sketch's public method of that name, if it has one.
  void invoke(String method, Class<?> type, Object arg) {
    try {
      papplet.getClass().getMethod(method, type).invoke(papplet, arg);
    } catch (NoSuchMethodException e) {
    } catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  void broadcast(Controller c, boolean group) {
    invoke("controlEvent", ControlEvent.class, new ControlEvent(c, group));
  }
}
