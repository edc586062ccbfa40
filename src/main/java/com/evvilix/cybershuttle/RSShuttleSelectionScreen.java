/*
 * Lets the user choose enterprise or college registration, opens the matching registration
 * activity and finishes this screen.
 */
package com.evvilix.cybershuttle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class RSShuttleSelectionScreen extends AppCompatActivity implements View.OnClickListener{

    Button collegeButton;
    Button enterpriseButton;

    private VTShuttleApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shuttle_selection);
        // The application context is cast to the app class so the screen can be tracked.
        app = (VTShuttleApplication) getApplicationContext();
        app.trackScreen("ShuttleSelectionScreen");

        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_home_icon);

        enterpriseButton = (Button) findViewById(R.id.enterpriseBtn);
        collegeButton = (Button) findViewById(R.id.collegeBtn);
        enterpriseButton.setOnClickListener(this);
        collegeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Intent registerScreenIntent = null;

        // Any other view id returns before startActivity, so the null intent is never started.
        // After a choice this screen finishes, so back does not return here.
        switch (v.getId()){
            case R.id.enterpriseBtn:

                registerScreenIntent = new Intent(RSShuttleSelectionScreen.this, EmployeeRegistraionActivity.class);
                break;

            case R.id.collegeBtn:

                registerScreenIntent = new Intent(RSShuttleSelectionScreen.this, CollegeRegistrationActivity.class);
                break;

            default:
                return;
        }

        startActivity(registerScreenIntent);
        finish();
    }
}
