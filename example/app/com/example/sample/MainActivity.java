/*
 * A minimal activity giving the instrumentation tests a listener object, a listener lambda, and
 * startActivity calls made through this class and through super.
 */
package com.example.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Button save = new Button(this);
    save.setOnClickListener(new SaveClickListener());
    Button details = new Button(this);
    details.setOnClickListener(view -> openDetails());
    setContentView(save);
  }

  void openDetails() {
    // Called on this, so the call's owner is MainActivity rather than Activity.
    startActivity(new Intent(this, MainActivity.class));
  }

  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
  }
}
