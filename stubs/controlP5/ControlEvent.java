// Part of the controlP5 replacement: the event the sketch's controlEvent() gets, from a controller
// (slider, number box, button) or from a group (scroll list).
package controlP5;

public class ControlEvent {

  Controller controller;
  boolean group;

  ControlEvent(Controller controller, boolean group) {
    this.controller = controller;
    this.group = group;
  }

  public boolean isController() {
    return !group;
  }

  public boolean isGroup() {
    return group;
  }

  public Controller controller() {
    return controller;
  }

  public Controller group() {
    return controller;
  }

  public String name() {
    return controller.name;
  }
}
