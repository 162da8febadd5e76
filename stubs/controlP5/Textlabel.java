// Part of the controlP5 replacement: a line of text.
package controlP5;

import processing.core.PApplet;

public class Textlabel extends Controller {

  String text;
  int colorValue = 0xffffffff;

  Textlabel(String name, String text, int x, int y) {
    super(OTHER, name, 0, 0, 0, x, y, 0, 0);
    this.text = text;
  }

  public void setValue(String text) {
    this.text = text;
  }

  public void setColorValue(int c) {
    colorValue = c;
  }

  /**
   * Draws in the sketch's font at the size ControlP5.draw sets, unlike controlP5, whose text
   * labels use its own bitmap font.
   */
  void draw(PApplet p) {
    p.fill(colorValue);
    p.text(text, x, y);
  }
}
