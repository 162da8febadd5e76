// Part of the controlP5 replacement: a titled list of items. A click on an item sets the list's
// value to the item's and sends a group event to the sketch.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

public class ScrollList extends Controller {

  static final int ROW = 14;

  ArrayList<String> labels = new ArrayList<String>();
  ArrayList<Integer> values = new ArrayList<Integer>();

  ScrollList(String name, int x, int y, int w, int h) {
    super(OTHER, name, -Float.MAX_VALUE, Float.MAX_VALUE, 0, x, y, w, h);
  }

  public void addItem(String label, int value) {
    labels.add(label);
    values.add(value);
  }

  boolean inside(int mx, int my) {
    return mx >= x && mx < x + w && my >= y && (my - y) / ROW < Math.min(labels.size(), h / ROW);
  }

  void press(int mx, int my) {
    value = values.get((my - y) / ROW);
    cp5.broadcast(this, true);
  }

  // The title bar above the items.
  void draw(PApplet p) {
    p.fill(cp5.colorForeground);
    p.rect(x, y - 12, w, 11);
    p.fill(255);
    p.text(label, x + 3, y - 13);
    for (int i = 0; i < Math.min(labels.size(), h / ROW); i++) {
      p.fill(cp5.colorBackground);
      p.rect(x, y + i * ROW, w, ROW - 1);
      p.fill(255);
      p.text(labels.get(i), x + 3, y + i * ROW);
    }
  }
}
