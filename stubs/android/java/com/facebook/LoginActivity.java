package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the Facebook SDK's login screen, started by Session for its result. It shows the
 * permissions asked; OK signs the device's account in to the in-memory graph (Graph) and returns
 * the new token with them granted; Cancel (or back) returns RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<String> permissions = getIntent().getStringArrayListExtra(Session.PERMISSIONS);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText("Allow: " + TextUtils.join(", ", permissions) + " (audience: " + getIntent().getStringExtra(Session.AUDIENCE) + ")");
		layout.addView(text);
		Button ok = new Button(this);
		ok.setId(android.R.id.button1);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(Session.TOKEN, Graph.login())
						.putExtra(Session.EXPIRES, System.currentTimeMillis() + AccessToken.LIFETIME)
						.putStringArrayListExtra(Session.PERMISSIONS, permissions));
				finish();
			}
		});
		layout.addView(ok);
		Button cancel = new Button(this);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}
}
