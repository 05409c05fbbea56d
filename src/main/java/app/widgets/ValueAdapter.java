package app.widgets;

public class ValueAdapter extends DecimalField { // Adapter class for StepperPanel and DecimalField

  public ValueAdapter(StepperPanel s, StepperPanel l) {
    stepper = s;
    label = l;
  }

  // Passes the value on to the label panel.
  public final void onValue(double d) {
    // Only the label panel gets the value; the stepper reference is kept but unused here.
    label.setValue(d);
  }

  private StepperPanel stepper, label;

}
