/*
 * Plain activity that only shows the new_home_page layout resource when created.
 */
package org.fendarel.iroadx;

import android.app.Activity;
import android.os.Bundle;

public class NewHomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_home_page);
	}
}
