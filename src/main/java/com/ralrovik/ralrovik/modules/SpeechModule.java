/*
 * Speaks typed text aloud: getView inflates a text field and keeps a reference to it, and the
 * single speech button passes that field's current text to the speech output.
 */
package com.ralrovik.ralrovik.modules;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.speech.SpeechAndroid;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

// module for speaking an entered text
public class SpeechModule implements RalroVikModule {

	private final static String CLASS_NAME = SpeechModule.class.getName();

	/**
	 * Left null until getView runs, since the buttons can be created before the view.
	 */
	EditText text = null;

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity activity) {
		Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();
		AtorImageButton button = ModuleHelper.getActionButton(activity, "b_speech96");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before getView has set the field are ignored.
				if (text == null) return;
				// say something
				SpeechAndroid.say(text.getText().toString());
			}
		});
		buttons.add(button);
		return buttons;
	}

	@Override
	public View getView(AbstractRalroVikActivity activity) {
		LayoutInflater li = activity.getLayoutInflater();
		View convertView = li.inflate(R.layout.speech, null);

		text = (EditText)convertView.findViewById(R.id.speech_text);

		return convertView;
	}

	@Override
	public void onDataUpdated() {
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_SPEECH);
	}
}
