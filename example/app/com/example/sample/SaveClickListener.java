/*
 * A click listener class that disables whichever view was clicked.
 */
package com.example.sample;

import android.view.View;

public class SaveClickListener implements View.OnClickListener {
  @Override
  public void onClick(View view) {
    view.setEnabled(false);
  }
}
