// Part of the controlP5 replacement: a slider, number box or button (its kind tells which), and
// the base of text labels, radios and scroll lists.
package controlP5;

import processing.core.PApplet;

public class Controller {

  static final int SLIDER = 0, NUMBERBOX = 1, BUTTON = 2, OTHER = 3;

  ControlP5 cp5;
  int kind, x, y, w, h, id = -1;
  String name, label;
  float min, max, value, pressY;

  Controller(int kind, String name, float min, float max, float value, int x, int y, int w, int h) {
    this.kind = kind;
    this.name = label = name;
    this.min = min;
    this.max = max;
    this.value = PApplet.constrain(value, min, max);
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int id() {
    return id;
  }

  public float value() {
    return value;
  }

  // A new value sends an event to the sketch; the value it already has sends none.
  public void setValue(float v) {
    v = PApplet.constrain(v, min, max);
    if (v == value) return;
    value = v;
    cp5.broadcast(this, false);
  }

  public void setLabel(String label) {
    this.label = label;
  }

  boolean inside(int mx, int my) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  // A button sends an event on every click, a slider takes the value under the mouse, and a
  // number box follows the mouse up and down from here.
  void press(int mx, int my) {
    pressY = my;
    if (kind == BUTTON) cp5.broadcast(this, false);
    else drag(mx, my);
  }

  void drag(int mx, int my) {
    if (kind == SLIDER) setValue(min + (max - min) * (mx - x) / (w - 1));
    if (kind == NUMBERBOX) {
      setValue(value + pressY - my);
      pressY = my;
    }
  }

  void draw(PApplet p) {
    p.noStroke();
    p.fill(cp5.active == this ? cp5.colorActive : cp5.colorBackground);
    p.rect(x, y, w, h);
    p.fill(255);
    if (kind == BUTTON) {
      p.text(label, x + 3, y + (h - 12) / 2);
      return;
    }
    if (kind == SLIDER) {
      p.fill(cp5.colorForeground);
      p.rect(x, y, w * (value - min) / (max - min), h);
      p.fill(255);
    }
    p.text(value == (int) value ? PApplet.str((int) value) : PApplet.nf(value, 1, 2), x + 2, y + (h - 12) / 2);
    if (kind == SLIDER) p.text(label, x + w + 3, y + (h - 12) / 2);
    else p.text(label, x, y + h + 2);
  }
}
