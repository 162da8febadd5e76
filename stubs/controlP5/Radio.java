// Part of the controlP5 replacement: a column of items of which one is chosen. A click on an item
// chooses it and calls the sketch's method that has the radio's name with the item's value.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

public class Radio extends Controller {

  ArrayList<String> labels = new ArrayList<String>();
  ArrayList<Integer> values = new ArrayList<Integer>();
  int chosen = -1, step;

  Radio(String name, int x, int y, int itemWidth, int itemHeight, int itemSpacing) {
    super(OTHER, name, 0, 0, 0, x, y, itemWidth, itemHeight);
    step = itemHeight + itemSpacing;
  }

  public void add(String label, int value) {
    labels.add(label);
    values.add(value);
  }

  public void addItem(String label, int value) {
    add(label, value);
  }

  // Shows that item as chosen and sends nothing.
  public void activate(String label) {
    chosen = labels.indexOf(label);
  }

  public void deactivateAll() {
    chosen = -1;
  }

  boolean inside(int mx, int my) {
    return mx >= x && mx < x + w && my >= y && (my - y) / step < labels.size() && (my - y) % step < h;
  }

  void press(int mx, int my) {
    chosen = (my - y) / step;
    cp5.invoke(name, int.class, values.get(chosen));
  }

  void draw(PApplet p) {
    for (int i = 0; i < labels.size(); i++) {
      p.fill(i == chosen ? cp5.colorActive : cp5.colorBackground);
      p.rect(x, y + i * step, w, h);
      p.fill(255);
      p.text(labels.get(i), x + w + 3, y + i * step + (h - 12) / 2);
    }
  }
}
