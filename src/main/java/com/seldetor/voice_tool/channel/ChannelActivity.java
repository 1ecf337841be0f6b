/*
 * Hosts a single ChannelFragment built from the optional "f_args" bundle in the launching intent,
 * and lets that fragment handle the back key first.
 */
package com.seldetor.voice_tool.channel;

import android.os.Bundle;

import com.seldetor.BaseFragment;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.activity.LockSecretaryActivity;

public class ChannelActivity extends LockSecretaryActivity {
	private BaseFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		Bundle arg = getIntent().getExtras() == null ? null : getIntent().getExtras().getBundle("f_args");
		fragment = ChannelFragment.newInstance(arg);
		getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		if(isFinishing()){
			return;
		}
		// The fragment returns true when it consumed the press, for example by clearing a
		// multi-selection; only otherwise does the activity go back.
		if(!fragment.onBackPressed()){
			super.onBackPressed();
		}
	}
}
